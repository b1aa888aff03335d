/*
 * Chooses DES or AES as the DUKPT algorithm; there are two constants in all.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum DukptAlgorithmModeEnum {
    DES,
    AES
}
