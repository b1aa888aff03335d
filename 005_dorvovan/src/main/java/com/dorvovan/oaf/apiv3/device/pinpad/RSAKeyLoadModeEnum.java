/*
 * Either loads an RSA key from supplied data or generates one automatically.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum RSAKeyLoadModeEnum {
    RSA_LOAD_BY_DATA,
    RSA_AUTO_GENERATE
}
