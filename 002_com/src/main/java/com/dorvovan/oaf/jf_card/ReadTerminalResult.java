package com.dorvovan.oaf.jf_card;

/**
 * Posted with the reader's terminal-read reply.
 */
public class ReadTerminalResult {
    private final byte[] data;

    public ReadTerminalResult(byte[] data) {
        this.data = data;
    }
}
