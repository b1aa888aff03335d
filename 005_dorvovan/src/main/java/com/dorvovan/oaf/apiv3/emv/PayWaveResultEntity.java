package com.dorvovan.oaf.apiv3.emv;

/**
 * The entity class of a payWave transaction's result.
 */
public class PayWaveResultEntity {

    /**
     * Terminal verification results
     */
    byte[] tvr;

    /**
     * Transaction status information
     */
    byte[] tsi;

    public byte[] getTvr() {
        return tvr;
    }

    public byte[] getTsi() {
        return tsi;
    }
}
