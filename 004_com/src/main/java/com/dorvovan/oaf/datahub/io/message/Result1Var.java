/*
 * After StateResult.check reads the state byte, copies every remaining byte into var; a one-byte
 * response gives an empty var.
 */
package com.dorvovan.oaf.datahub.io.message;

public class Result1Var extends StateResult {
    private byte[] var;

    public Result1Var() {
    }

    public Result1Var(String[] ss) {
        super(ss);
    }

    @Override
    public void check(byte[] bytes) {
        super.check(bytes);
        byte[] var = new byte[bytes.length - 1];
        System.arraycopy(bytes, 1, var, 0, bytes.length - 1);
        this.var = var;
    }

    public byte[] getVar() {
        return var;
    }
}
