package com.dorvovan.oaf.card;

/**
 * Why a card check ended without a card: 0x00 cancelled, 0x10 timeout, 0x11 error, 0x31 other.
 */
public class CheckCardError {
    private final int code;

    public CheckCardError(byte code) {
        this.code = code & 0xFF;
    }

    public int getCode() {
        return code;
    }
}
