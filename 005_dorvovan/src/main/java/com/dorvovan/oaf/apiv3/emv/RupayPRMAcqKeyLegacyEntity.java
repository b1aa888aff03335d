package com.dorvovan.oaf.apiv3.emv;

/**
 * The entity class of a RuPay legacy PRM acquirer key.
 */
public class RupayPRMAcqKeyLegacyEntity {

    /**
     * PRM acquirer key
     */
    private byte[] prmAcqKey;

    /**
     * KCV of the permanent key
     */
    private byte[] prmAcqKCVPermanent;

    /**
     * KCV of the temporary key
     */
    private byte[] prmAcqKCVTemporary;

    public byte[] getPRMacqKey() {
        return prmAcqKey;
    }

    public void setPRMacqKey(byte[] prmAcqKey) {
        this.prmAcqKey = prmAcqKey;
    }

    public byte[] getPRMacqKCVPermanent() {
        return prmAcqKCVPermanent;
    }

    public void setPRMacqKCVPermanent(byte[] prmAcqKCVPermanent) {
        this.prmAcqKCVPermanent = prmAcqKCVPermanent;
    }

    public byte[] getPRMacqKCVTemporary() {
        return prmAcqKCVTemporary;
    }

    public void setPRMacqKCVTemporary(byte[] prmAcqKCVTemporary) {
        this.prmAcqKCVTemporary = prmAcqKCVTemporary;
    }
}
