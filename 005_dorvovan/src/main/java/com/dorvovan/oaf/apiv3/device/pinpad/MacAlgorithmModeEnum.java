/*
 * Lists five MAC calculation modes, from CBC through AES_CMAC.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum MacAlgorithmModeEnum {
    CBC,
    X919,
    MAC9606,
    ECB,
    AES_CMAC
}
