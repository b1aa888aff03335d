package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * The entity class of a DESFire application to create.
 */
public class ApplicationEntity {

    /**
     * Application ID, 3 bytes
     */
    private byte[] aid;

    /**
     * DF name, up to 16 bytes
     */
    private byte[] dfName;

    /**
     * ISO file ID, 2 bytes
     */
    private byte[] isoFid;

    /**
     * Key type of the application
     */
    private KeyTypeEnum keyType;

    /**
     * Application master key settings
     */
    private byte masterKeySetting;

    /**
     * Number of keys
     */
    private byte numberOfKey;

    /**
     * Whether the application supports file IDs
     */
    private boolean supFid;

    /**
     * Whether the application supports ISO file IDs
     */
    private boolean supIsoFid;

    public byte[] getAid() {
        return aid;
    }

    public void setAid(byte[] aid) {
        this.aid = aid;
    }

    public byte[] getDfName() {
        return dfName;
    }

    public void setDfName(byte[] dfName) {
        this.dfName = dfName;
    }

    public byte[] getIsoFid() {
        return isoFid;
    }

    public void setIsoFid(byte[] isoFid) {
        this.isoFid = isoFid;
    }

    public KeyTypeEnum getKeyType() {
        return keyType;
    }

    public void setKeyType(KeyTypeEnum keyType) {
        this.keyType = keyType;
    }

    public byte getMasterKeySetting() {
        return masterKeySetting;
    }

    public void setMasterKeySetting(byte masterKeySetting) {
        this.masterKeySetting = masterKeySetting;
    }

    public byte getNumberOfKey() {
        return numberOfKey;
    }

    public void setNumberOfKey(byte numberOfKey) {
        this.numberOfKey = numberOfKey;
    }

    public boolean isSupFid() {
        return supFid;
    }

    public void setSupFid(boolean supFid) {
        this.supFid = supFid;
    }

    public boolean isSupIsoFid() {
        return supIsoFid;
    }

    public void setSupIsoFid(boolean supIsoFid) {
        this.supIsoFid = supIsoFid;
    }
}
