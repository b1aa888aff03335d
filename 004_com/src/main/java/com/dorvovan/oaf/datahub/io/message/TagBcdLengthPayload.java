/*
 * Encodes as one tag byte, a two-byte BCD length of value, then the value bytes; a 4-byte value
 * gives a 7-byte encoding.
 */
package com.dorvovan.oaf.datahub.io.message;

import com.dorvovan.oaf.datahub.util.ByteUtils;

public class TagBcdLengthPayload extends TagPayload {
    private byte[] value;

    public TagBcdLengthPayload(byte[] data, int tag, byte[] value) {
        super(data, tag);
        this.value = value;
    }

    @Override
    public byte[] getEncoded() {
        int index = 0;
        byte[] encoded = new byte[3 + value.length];
        byte[] lengthBcd = ByteUtils.int2BCDByteArray(value.length);
        // The cast keeps only the low eight bits of tag.
        encoded[index++] = (byte)tag;
        encoded[index++] = lengthBcd[0];
        encoded[index++] = lengthBcd[1];
        System.arraycopy(value, 0, encoded, index, value.length);
        return encoded;
    }
}
