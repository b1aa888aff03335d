/*
 * Maps each DUKPT generated key type to a fixed int code, 0 through 4 in declaration order.
 * getValue returns that code, for example 4 for DUKPT_MODE_KEY_TYPE_AES256.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum DukptAESGenerateKeyTypeEnum {
    DUKPT_MODE_KEY_TYPE_2TDEA(0),
    DUKPT_MODE_KEY_TYPE_3TDEA(1),
    DUKPT_MODE_KEY_TYPE_AES128(2),
    DUKPT_MODE_KEY_TYPE_AES192(3),
    DUKPT_MODE_KEY_TYPE_AES256(4);

    private final int value;

    DukptAESGenerateKeyTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
