/*
 * Parses a frame whose first two bytes are a BCD length, copies up to that many following bytes
 * into data, and serializes the fields with Gson in toJson.
 */
package com.dorvovan.oaf.datahub.io.message;

import com.google.gson.Gson;
import com.dorvovan.oaf.datahub.util.ByteUtils;

/**
 * The class LengthPrefixedResult converts a BCD length-prefixed frame to Json string.
 */
public class LengthPrefixedResult implements JsonConvertible {
    private int length;
    private byte[] data;
    protected void parseFrame(byte[] frame) {
        if (frame.length >= 2) {
            length = ByteUtils.bcdByteArray2Int(frame[0], frame[1]);
            if (length > 0) {
                // Clamps to the bytes present: a length of 10 in a 6-byte frame copies 4 bytes and
                // stores length 4. A shorter frame or zero length leaves data as before.
                length = Math.min(length, frame.length - 2);
                data = new byte[length];
                System.arraycopy(frame, 2, data, 0, length);
            }
        }
    }

    @Override
    public String toJson(byte[] frame) {
        parseFrame(frame);
        Gson gson = new Gson();
        return gson.toJson(this);
    }
    public byte[] getData() {
        return data;
    }
}
