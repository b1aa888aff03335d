package com.dorvovan.oaf.apiv3.emv;

/**
 * The entity class of MasterCard transaction data.
 */
public class MasterCardTransDataEntity {

    /**
     * Whether a contact transaction may skip the PIN
     */
    private boolean supportContactQPS;

    /**
     * Amount limit of a contact transaction without CVM
     */
    private String contactNoCvmLimit;

    public boolean isSupportContactQPS() {
        return supportContactQPS;
    }

    public void setSupportContactQPS(boolean supportContactQPS) {
        this.supportContactQPS = supportContactQPS;
    }

    public String getContactNoCvmLimit() {
        return contactNoCvmLimit;
    }

    public void setContactNoCvmLimit(String contactNoCvmLimit) {
        this.contactNoCvmLimit = contactNoCvmLimit;
    }
}
