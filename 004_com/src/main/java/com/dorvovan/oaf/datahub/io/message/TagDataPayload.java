/*
 * Encodes as the tag byte from TagPayload.getEncoded followed by the value bytes with no length,
 * so a 3-byte value gives 4 bytes.
 */
package com.dorvovan.oaf.datahub.io.message;

public class TagDataPayload extends TagPayload {
    private byte[] value;
    public TagDataPayload(byte[] data, int tag, byte[] value) {
        super(data, tag);
        this.value = value;
    }

    @Override
    public byte[] getEncoded() {
        int index = 0;
        byte[] encoded = new byte[1 + value.length];
        encoded[index++] = super.getEncoded()[0];
        System.arraycopy(value, 0, encoded, index, value.length);
        return encoded;
    }
}
