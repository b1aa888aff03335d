package com.dorvovan.emv;

/**
 * The EMV kernel's result as the reader returned it (delivered to EmvHandlerImpl).
 */
public class EmvResult {
    private byte[] data;

    public EmvResult(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
