package com.dorvovan.oaf.apiv3.emv;

/**
 * The entity class of Visa transaction data.
 */
public class VisaTransDataEntity {

    /**
     * Whether a contact transaction may skip the PIN
     */
    private boolean supportContactQPS;

    /**
     * Amount limit of a contact transaction without CVM
     */
    private String contactNoCvmLimit;

    /**
     * Whether the payWave cash transaction restriction applies
     */
    private boolean paywaveCashPassProcessRestrict;

    /**
     * Whether the payWave cashback transaction restriction applies
     */
    private boolean paywaveCashBackPassProcessRestrict;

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

    public boolean isPaywaveCashPassProcessRestrict() {
        return paywaveCashPassProcessRestrict;
    }

    public void setPaywaveCashPassProcessRestrict(boolean paywaveCashPassProcessRestrict) {
        this.paywaveCashPassProcessRestrict = paywaveCashPassProcessRestrict;
    }

    public boolean isPaywaveCashBackPassProcessRestrict() {
        return paywaveCashBackPassProcessRestrict;
    }

    public void setPaywaveCashBackPassProcessRestrict(boolean paywaveCashBackPassProcessRestrict) {
        this.paywaveCashBackPassProcessRestrict = paywaveCashBackPassProcessRestrict;
    }
}
