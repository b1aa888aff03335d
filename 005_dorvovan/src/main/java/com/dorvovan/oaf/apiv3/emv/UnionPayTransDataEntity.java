package com.dorvovan.oaf.apiv3.emv;

/**
 * The entity class of UnionPay transaction data.
 */
public class UnionPayTransDataEntity {

    /**
     * Whether a contactless transaction is forced online
     */
    private boolean forceOnline;

    /**
     * Whether the consumer device CVM is supported
     */
    private boolean supportCDCVM;

    /**
     * Whether qPBOC is used for the global market
     */
    private boolean qpbocForGlobal;

    /**
     * Whether the contactless quick payment service is supported
     */
    private boolean supportContactlessQps;

    /**
     * Amount limit of the contactless quick payment service
     */
    private String contactlessQpsLimit;

    public boolean isForceOnline() {
        return forceOnline;
    }

    public void setForceOnline(boolean forceOnline) {
        this.forceOnline = forceOnline;
    }

    public boolean isSupportCDCVM() {
        return supportCDCVM;
    }

    public void setSupportCDCVM(boolean supportCDCVM) {
        this.supportCDCVM = supportCDCVM;
    }

    public boolean isQpbocForGlobal() {
        return qpbocForGlobal;
    }

    public void setQpbocForGlobal(boolean qpbocForGlobal) {
        this.qpbocForGlobal = qpbocForGlobal;
    }

    public boolean isSupportContactlessQps() {
        return supportContactlessQps;
    }

    public void setSupportContactlessQps(boolean supportContactlessQps) {
        this.supportContactlessQps = supportContactlessQps;
    }

    public String getContactlessQpsLimit() {
        return contactlessQpsLimit;
    }

    public void setContactlessQpsLimit(String contactlessQpsLimit) {
        this.contactlessQpsLimit = contactlessQpsLimit;
    }
}
