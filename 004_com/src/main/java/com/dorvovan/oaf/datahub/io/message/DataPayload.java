/*
 * Holds a byte array returned by getData and encodes to an empty array; subclasses override
 * getEncoded with their own wire bytes.
 */
package com.dorvovan.oaf.datahub.io.message;

public class DataPayload implements Payload {
    private byte[] data;

    public DataPayload(byte[] data) {
        this.data = data;
    }

    @Override
    public byte[] getData() {
        return this.data;
    }

    @Override
    public byte[] getEncoded() {
        return new byte[0];
    }
}
