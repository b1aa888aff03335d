/*
 * Carries a single success flag, fixed at construction and read through isOK.
 */
package com.dorvovan.oaf.api.display;

public class DisplayMultiLineResult {
    private boolean ok;

    public DisplayMultiLineResult(boolean ok) {
        this.ok = ok;
    }

    public boolean isOK() {
        return ok;
    }
}
