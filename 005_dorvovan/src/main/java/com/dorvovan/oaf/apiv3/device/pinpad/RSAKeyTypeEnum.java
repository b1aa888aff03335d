/*
 * Tags RSA public and private keys with int codes 0 and 1, which getValue returns.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum RSAKeyTypeEnum {
    RSA_PUBLIC(0),
    RSA_PRIVATE(1);

    private final int value;

    RSAKeyTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
