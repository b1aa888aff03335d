/*
 * Decodes a firmware-update reply into a state byte, a two-character ASCII response code and 20
 * content bytes, returned as Gson JSON keyed by field names.
 */
package com.dorvovan.oaf.datahub.device.mpos;

import com.google.gson.Gson;
import com.dorvovan.oaf.datahub.io.message.JsonConvertible;
import com.dorvovan.oaf.datahub.util.ByteUtils;

public class ResultUpdateAppFirmware implements JsonConvertible {
    private int respondState;
    private String respondCode;
    private byte[] content;

    private void init(byte[] data) {

        int i = 0;

        respondState = data[i++];
        // Bytes 1 and 2 form the code, in that order.
        respondCode = ByteUtils
                .asciiByteArray2String(new byte[]{data[i++], data[i++]});

        // Content spans bytes 3–22, so the reply must hold at least 23 bytes.
        byte[] temp = new byte[20];
        System.arraycopy(data, i, temp, 0, 20);
        content = temp;
    }

    @Override
    public String toJson(byte[] data) {
        init(data);
        return new Gson().toJson(this);
    }

    public int getRespondState() {
        return respondState;
    }

    public String getRespondCode() {
        return respondCode;
    }

    public byte[] getContent() {
        return content;
    }
}
