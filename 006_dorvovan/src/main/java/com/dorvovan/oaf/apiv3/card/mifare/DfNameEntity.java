package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * The entity class of a DESFire application's DF name.
 */
public class DfNameEntity {

    /**
     * Application ID
     */
    byte[] aid;

    /**
     * ISO file ID
     */
    byte[] isoFid;

    /**
     * DF name
     */
    byte[] dfName;

    public byte[] getAid() {
        return aid;
    }

    public byte[] getIsoFid() {
        return isoFid;
    }

    public byte[] getDfName() {
        return dfName;
    }
}
