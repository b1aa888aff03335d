package com.dorvovan.oaf.api.pinpad;

/**
 * Reason of a failed MAC calculation.
 */
public enum CaclMacFailEnum {
    ALGORITHM_NOTSUPPORT,
    KEY_NOT_EXIST,
    OTHER_ERROR
}
