package com.dorvovan.oaf.device;

/**
 * A reply handed on whole (the download header reply).
 */
public class ResultVarL0 {
    private final byte[] var;

    public ResultVarL0(byte[] data) {
        this.var = data;
    }

    public byte[] getVar() {
        return var;
    }
}
