package com.dorvovan.libpboc.callback;

/**
 * The app's answer to the card number the kernel asked it to confirm (ConfirmCardNoInfo).
 */
public class ConfirmCardNoResult {
    private final int status;

    public ConfirmCardNoResult(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
