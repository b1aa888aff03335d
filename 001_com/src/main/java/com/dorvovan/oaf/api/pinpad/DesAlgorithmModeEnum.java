package com.dorvovan.oaf.api.pinpad;

/**
 * DES algorithm of a key: none, triple DES or single DES.
 */
public enum DesAlgorithmModeEnum {
    NONE,
    TDES,
    DES
}
