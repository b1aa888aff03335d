package com.dorvovan.libpboc.callback;

/**
 * The app's answer to a certificate check asked by the kernel (CerInfo).
 */
public class CerVerifyResult {
    private final int status;

    public CerVerifyResult(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
