package com.dorvovan.libpboc.callback;

/**
 * The reader's QPboc reply, handed on to the EMV flow.
 */
public class QPbocResult {
    private final byte[] response;

    public QPbocResult(byte[] response) {
        this.response = response;
    }

    public byte[] getResponse() {
        return response;
    }
}
