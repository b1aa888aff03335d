package com.dorvovan.oaf.api.pinpad;

/**
 * Result of loading a master or working key.
 */
public enum OnLoadKeyResultEnum {
    SUCCESS,
    PARAMETER_ERROR,
    ALGORITHM_NOTSUPPORT,
    KEY_NOT_EXIST,
    OTHER_ERROR
}
