package com.dorvovan.oaf.device;

/**
 * Posted with whether the reader took the serial number.
 */
public class SetSNResult {
    private final boolean ok;

    public SetSNResult(boolean ok) {
        this.ok = ok;
    }
}
