/*
 * Wraps a single transaction-type byte behind a getter and setter; it reads 0 until set.
 */
package com.dorvovan.oaf.apiv3.emv;

/**
 * RuPay transaction type.
 */
public class RupayTransType {

    /**
     * Transaction type
     */
    private byte tranType;

    public byte getTranType() {
        return tranType;
    }

    public void setTranType(byte tranType) {
        this.tranType = tranType;
    }
}
