package com.dorvovan.oaf.api.emv;

/**
 * Operation on the AID / public key lists (sent as 01..05).
 */
public enum OperateCodeEnum {
    CLEAN_ALL,
    ADD_ONE,
    DELETE_ONE,
    READ_ALL,
    READ_ONE
}
