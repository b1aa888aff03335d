/*
 * Turns a raw power-on reply into JSON by parsing it into this object's fields and serialising
 * them with Gson.
 */
package com.dorvovan.oaf.datahub.device.paymentmedium;

import com.google.gson.Gson;
import com.dorvovan.oaf.datahub.io.message.JsonConvertible;
import com.dorvovan.oaf.datahub.util.ByteUtils;

public class PowerOnICCardBean implements JsonConvertible {
    private int state;
    private String atrData = "";
    private int icCardType;

    // 格式: 状态(1) + ATR长度(1) + ATR + 卡类型(1)
    private void init(byte[] data) {
        // The byte is sign-extended, so a status of 0xFF is stored as -1.
        state = data[0];
        if (data[0] == 0x00) {
            // The length is one BCD byte; the whole ATR is kept as hex text.
            int atrLen = ByteUtils.bcdByteArray2Int((byte) 0, data[1]);
            byte temp[] = new byte[atrLen];
            System.arraycopy(data, 2, temp, 0, atrLen);
            atrData = ByteUtils.byteArray2HexString(temp);
            icCardType = data[2 + atrLen];
        } else {
            // On a failed status no ATR is read, and atrData keeps its earlier value, which is
            // empty unless this object parsed a success before.
            icCardType = data[2];
        }
    }

    @Override
    public String toJson(byte[] data) {
        init(data);
        return new Gson().toJson(this);
    }

    public int getState() {
        return state;
    }

    public String getAtrData() {
        return atrData;
    }

    public int getIcCardType() {
        return icCardType;
    }
}
