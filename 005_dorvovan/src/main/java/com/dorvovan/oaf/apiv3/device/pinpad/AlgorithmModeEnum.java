/*
 * Selects one of four key algorithms; no value is attached beyond each constant's ordinal.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum AlgorithmModeEnum {
    DES,
    SM4,
    AES,
    DUKPT
}
