/*
 * Parses a power-on reply of status, one BCD length byte, ATR bytes and card type; unlike
 * PowerOnICCardBean, it reads the ATR whatever the status is.
 */
package com.dorvovan.oaf.datahub.device.paymentmedium;

import com.dorvovan.oaf.datahub.util.ByteUtils;

public class PowerOnResult {

    private int state;
    private byte[] atr;
    private int cardType;

    public PowerOnResult(byte[] data) {

        state = data[0];

        int atrLen = ByteUtils.bcdByteArray2Int((byte) 0, data[1]);
        atr = new byte[atrLen];
        System.arraycopy(data, 2, atr, 0, atrLen);
        cardType = data[2 + atrLen];
    }

    public int getState() {
        return state;
    }

    public byte[] getAtr() {
        return atr;
    }

    public int getCardType() {
        return cardType;
    }
}
