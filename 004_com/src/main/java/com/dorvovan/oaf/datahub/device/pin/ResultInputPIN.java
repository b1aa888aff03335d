/*
 * Decodes a PIN-input response into JSON. toJson first fills the fields from the raw extra bytes
 * through init, then lets Gson serialize the private fields, so the JSON always reflects the most
 * recent byte array passed in.
 */
package com.dorvovan.oaf.datahub.device.pin;

import android.util.Log;

import com.google.gson.Gson;
import com.dorvovan.oaf.datahub.io.message.JsonConvertible;
import com.dorvovan.oaf.datahub.util.ByteUtils;

public class ResultInputPIN implements JsonConvertible {
    private int result;
    private int codec;
    private byte[] data;

    private void init(byte[] extraData) {
        // With fewer than two bytes, every field keeps its previous value, which is 0, 0 and null
        // on first use. Bytes are signed, so a raw 0xFF in either position becomes -1.
        if (extraData.length < 2) return;

        result = extraData[0];
        codec = extraData[1];

        if (extraData.length < 3) return;

        // The buffer always spans every byte after the third. Only min(len, remaining) bytes are
        // copied and the rest stay zero. For example, six input bytes with a decoded len of 2 give
        // a three-byte array ending in one zero.
        byte[] temp = new byte[extraData.length - 3];
        int len = ByteUtils.bcdByteArray2Int((byte) 0x00, extraData[2]);
        Log.e("len", "len:" + len);

        System.arraycopy(extraData, 3, temp, 0, Math.min(len, extraData.length - 3));
        data = temp;
    }

    @Override
    public String toJson(byte[] extraData) {
        init(extraData);

        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public int getResult() {
        return result;
    }

    public int getCodec() {
        return codec;
    }

    public byte[] getData() {
        return data;
    }
}
