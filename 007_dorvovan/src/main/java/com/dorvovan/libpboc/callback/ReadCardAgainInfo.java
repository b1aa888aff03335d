package com.dorvovan.libpboc.callback;

/**
 * The kernel's request to present the card again, with the reading mode.
 */
public class ReadCardAgainInfo {
    private byte mode;

    public byte getMode() {
        return mode;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }
}
