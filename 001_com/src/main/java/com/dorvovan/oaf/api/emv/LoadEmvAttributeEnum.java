package com.dorvovan.oaf.api.emv;

/**
 * Result of loading an EMV attribute (AID, public key, TLV, terminal configuration).
 */
public enum LoadEmvAttributeEnum {
    SUCCESS,
    PARAMETER_ERROR,
    OTHER_ERROR
}
