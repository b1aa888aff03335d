/*
 * Carries an int tag and encodes it as a single byte holding its low eight bits, which subclasses
 * place first.
 */
package com.dorvovan.oaf.datahub.io.message;

public class TagPayload extends DataPayload {
    protected int tag;

    public TagPayload(byte[] data, int tag) {
        super(data);
        this.tag = tag;
    }

    @Override
    public byte[] getEncoded() {
        return new byte[]{ (byte)this.tag };
    }
}
