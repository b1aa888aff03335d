package com.dorvovan.oaf.api.iccard;

import com.dorvovan.oaf.api.common.APIResultEntity;

/**
 * APDU 指令返回实体类: reply laid out as state byte, two-byte BCD length, the card's response
 * (with SW1 SW2). getState(): 0 ok, 1 parameter error, 2 cancelled, 3 other error.
 */
public class ApduResultEntity extends APIResultEntity {

    public ApduResultEntity(byte[] data) {
        super(data, 2);
    }
}
