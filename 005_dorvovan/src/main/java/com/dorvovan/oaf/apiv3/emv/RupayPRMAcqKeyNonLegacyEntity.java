package com.dorvovan.oaf.apiv3.emv;

/**
 * The entity class of a RuPay non-legacy PRM acquirer key.
 */
public class RupayPRMAcqKeyNonLegacyEntity {

    /**
     * Key index
     */
    private byte keyIndex;

    /**
     * PRM acquirer key
     */
    private byte[] prmAcqKey;

    /**
     * KCV of the key
     */
    private byte[] prmAcqKCV;

    public byte getKeyIndex() {
        return keyIndex;
    }

    public void setKeyIndex(byte keyIndex) {
        this.keyIndex = keyIndex;
    }

    public byte[] getPRMacqKey() {
        return prmAcqKey;
    }

    public void setPRMacqKey(byte[] prmAcqKey) {
        this.prmAcqKey = prmAcqKey;
    }

    public byte[] getPRMacqKCV() {
        return prmAcqKCV;
    }

    public void setPRMacqKCV(byte[] prmAcqKCV) {
        this.prmAcqKCV = prmAcqKCV;
    }
}
