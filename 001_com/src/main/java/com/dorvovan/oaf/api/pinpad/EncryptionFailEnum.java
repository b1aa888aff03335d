package com.dorvovan.oaf.api.pinpad;

/**
 * Reason of a failed encryption.
 */
public enum EncryptionFailEnum {
    PARAMETER_ERROR,
    ALGORITHM_NOTSUPPORT,
    KEY_NOT_EXIST,
    DATA_LENGTH_ERROR,
    OTHER_ERROR
}
