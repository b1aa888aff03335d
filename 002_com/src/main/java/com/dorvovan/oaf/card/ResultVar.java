package com.dorvovan.oaf.card;

/**
 * A reply handed on whole (PBOC start, write PIN).
 */
public class ResultVar {
    private final byte[] var;

    public ResultVar(byte[] data) {
        this.var = data;
    }

    public byte[] getVar() {
        return var;
    }
}
