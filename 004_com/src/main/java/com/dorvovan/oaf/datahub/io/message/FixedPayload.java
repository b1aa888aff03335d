/*
 * Encodes as the given payload array itself, returned as is, while getData still gives the
 * constructor's data.
 */
package com.dorvovan.oaf.datahub.io.message;

public class FixedPayload extends DataPayload {
    private byte[] payload;
    public FixedPayload(byte[] data, byte[] payload) {
        super(data);
        this.payload = payload;
    }


    @Override
    public byte[] getEncoded() {
        return payload;
    }
}
