package com.dorvovan.oaf.api.terminal;

/**
 * Reply of the file download command, kept whole (no length prefix).
 */
public class ResultVarL0Entity {
    private byte[] var;

    public ResultVarL0Entity(byte[] data) {
        this.var = data;
    }

    public byte[] getVar() {
        return var;
    }
}
