package com.dorvovan.oaf.device;

/**
 * Posted with the reader's answer to a Bluetooth operation.
 */
public class BtOp {
    private final byte result;

    public BtOp(byte result) {
        this.result = result;
    }
}
