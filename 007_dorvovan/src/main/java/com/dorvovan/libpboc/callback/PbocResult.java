package com.dorvovan.libpboc.callback;

/**
 * The reader's Pboc reply, handed on to the EMV flow.
 */
public class PbocResult {
    private final byte[] response;

    public PbocResult(byte[] response) {
        this.response = response;
    }

    public byte[] getResponse() {
        return response;
    }
}
