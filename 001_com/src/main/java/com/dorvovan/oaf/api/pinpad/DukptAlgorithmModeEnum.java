package com.dorvovan.oaf.api.pinpad;

/**
 * Block mode of a DUKPT encryption.
 */
public enum DukptAlgorithmModeEnum {
    ECB,
    CBC
}
