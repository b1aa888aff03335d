package com.dorvovan.oaf.device;

/**
 * Whether the reader showed the lines it was sent.
 */
public class ShowMultiLineResult {
    private final boolean ok;

    public ShowMultiLineResult(boolean ok) {
        this.ok = ok;
    }

    public boolean isOK() {
        return ok;
    }
}
