package com.dorvovan.oaf.api.pinpad;

/**
 * MAC algorithm (sent as 2, 1, 3, 4, 5, 6).
 */
public enum MacTypeEnum {
    X919,
    CBC,
    ECB,
    MAC9606,
    DISPERSED_BY_MASTERKEY,
    DISPERSED_BY_MACKEY
}
