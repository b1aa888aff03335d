package com.dorvovan.oaf.device;

/**
 * Posted with the reader's hardware version reply.
 */
public class HWVer {
    private final byte[] data;

    public HWVer(byte[] data) {
        this.data = data;
    }
}
