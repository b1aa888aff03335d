package com.dorvovan.pboc;

import com.dorvovan.emv.EmvResult;

/**
 * Result of a PBOC or qPBOC start; the flag tells the two apart.
 */
public class PbocResultEntity extends EmvResult {
    private boolean qpboc;

    public PbocResultEntity(byte[] data) {
        super(data);
    }

    public void setQpboc(boolean qpboc) {
        this.qpboc = qpboc;
    }

    public boolean isQpboc() {
        return qpboc;
    }
}
