/*
 * Parses a power-on reply into a state byte, the ATR as hex and a card-type byte; parsing runs
 * once, in the byte-array constructor.
 */
package com.dorvovan.oaf.api.iccard;

import com.dorvovan.common.ByteUtils;

/**
 * 上电复位返回实体类.
 */
public class PowerOnResultEntity {

    private int state;
    private String atrData = "";
    private int icCardType;

    public PowerOnResultEntity(byte[] respMsg) {

        parseResponse(respMsg);
    }

    public PowerOnResultEntity(){

    }

    private void parseResponse(byte[] respData) {
        // Null input, or fewer than 3 bytes, gives state -1 with an empty ATR and card type 0.
        if (null == respData || respData.length < 3) {
            state = -1;
            return;
        }
        state = respData[0];
        if (respData[0] == 0x00) {
            // The ATR length is one byte at index 1. The clamp keeps the card-type byte after the
            // ATR inside the array: a 10-byte reply declaring 20 copies 7 ATR bytes and reads the
            // type at index 9.
            int datalength = ByteUtils.bcdByteArray2Int((byte) 0x00, respData[1]);
            datalength = Math.max(0, Math.min(datalength, respData.length - 3));
            byte[] atrData = new byte[datalength];
            System.arraycopy(respData, 2, atrData, 0, datalength);
            this.atrData = ByteUtils.byteArray2HexString(atrData);
            icCardType = respData[2 + datalength];
        } else {
            // With a non-zero state there is no ATR, and the card type is read from index 2.
            icCardType = respData[2];
        }
    }

    public int getState() {
        return state;
    }

    public void setAtrData(String atrData) {
        this.atrData = atrData;
    }

    public void setIcCardType(int icCardType) {
        this.icCardType = icCardType;
    }

    public String getAtrData() {
        return atrData;
    }

    public int getIcCardType() {
        return icCardType;
    }
}
