/*
 * Encodes its payload after a two-byte length from ByteUtils.int2BCDByteArray, of which only the
 * first two result bytes are used; the constructor's data stays with DataPayload for getData.
 */
package com.dorvovan.oaf.datahub.io.message;

import com.dorvovan.oaf.datahub.util.ByteUtils;

public class BcdLengthPayload extends DataPayload {
    private byte[] payload;

    public BcdLengthPayload(byte[] data, byte[] payload) {
        super(data);
        this.payload = payload;
    }

    @Override
    public byte[] getEncoded() {
        int index = 0;
        byte[] lengthBcd = new byte[2 + payload.length];
        byte[] len = ByteUtils.int2BCDByteArray(payload.length);
        lengthBcd[index++] = len[0];
        lengthBcd[index++] = len[1];
        System.arraycopy(payload, 0, lengthBcd, index, payload.length);
        return lengthBcd;
    }
}
