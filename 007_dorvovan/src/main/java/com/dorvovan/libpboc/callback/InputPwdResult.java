package com.dorvovan.libpboc.callback;

/**
 * The app's answer to the kernel's PIN prompt (InputPwdInfo).
 */
public class InputPwdResult {
    private final int status;
    private final boolean flag;

    public InputPwdResult(int status, boolean flag) {
        this.status = status;
        this.flag = flag;
    }

    public int getStatus() {
        return status;
    }

    public boolean getFlag() {
        return flag;
    }
}
