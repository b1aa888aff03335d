package com.dorvovan.libpboc.callback;

/**
 * The app's choice among the applications the kernel listed (AppInfo); the index is one-based.
 */
public class SelAppResult {
    private final int status;
    private final int index;

    public SelAppResult(int status, int index) {
        this.status = status;
        this.index = index;
    }

    public int getStatus() {
        return status;
    }

    public int getIndex() {
        return index;
    }
}
