/*
 * Offers three RSA key lengths: 1024, 2048 or 4096 bits.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum RSAKeyLenEnum {
    RSA_LEN_1024,
    RSA_LEN_2048,
    RSA_LEN_4096
}
