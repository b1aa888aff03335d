package com.dorvovan.oaf.apiv3.emv;

/**
 * The entity class of DPAS transaction data.
 */
public class DPASTransDataEntity {

    /**
     * DPAS version
     */
    private DpasVersionEnum dpasVersion;

    public DpasVersionEnum getDpasVersion() {
        return dpasVersion;
    }

    public void setDpasVersion(DpasVersionEnum dpasVersion) {
        this.dpasVersion = dpasVersion;
    }
}
