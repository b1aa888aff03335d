package com.dorvovan.oaf.api.emv;

/**
 * EMV transaction flow: full or simplified.
 */
public enum EmvTransFlowEnum {
    FULL,
    SIMPLE
}
