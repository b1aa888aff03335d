package com.dorvovan.oaf.api.pinpad;

/**
 * Direction of a DES operation.
 */
public enum DesModeEnum {
    ENCRYPT,
    DECRYPT
}
