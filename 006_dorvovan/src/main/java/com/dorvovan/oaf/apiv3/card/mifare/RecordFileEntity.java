package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * The entity class of a DESFire linear or cyclic record file to create.
 */
public class RecordFileEntity {

    /**
     * Whether the ISO file ID is used
     */
    private boolean isoFidEnable;

    /**
     * ISO file ID, 2 bytes
     */
    private byte[] isoFid;

    /**
     * Communication settings
     */
    private byte commSettings;

    /**
     * Key number of the read access right
     */
    private byte readAccessRightKeyNum;

    /**
     * Key number of the write access right
     */
    private byte writeAccessRightKeyNum;

    /**
     * Key number of the read and write access right
     */
    private byte readAndWriteAccessRightKeyNum;

    /**
     * Key number of the change access right
     */
    private byte changeAccessRightKeyNum;

    /**
     * Record size
     */
    private int recordSize;

    /**
     * Maximum number of records
     */
    private int maxNumberOfRecords;

    /**
     * Whether random write access is allowed
     */
    private boolean allowedRandomWriteAccess;

    /**
     * Random write access option
     */
    private byte specifiesRandomWriteAccessOption;

    public boolean isIsoFidEnable() {
        return isoFidEnable;
    }

    public void setIsoFidEnable(boolean isoFidEnable) {
        this.isoFidEnable = isoFidEnable;
    }

    public byte[] getIsoFid() {
        return isoFid;
    }

    public void setIsoFid(byte[] isoFid) {
        this.isoFid = isoFid;
    }

    public byte getCommSettings() {
        return commSettings;
    }

    public void setCommSettings(byte commSettings) {
        this.commSettings = commSettings;
    }

    public byte getReadAccessRightKeyNum() {
        return readAccessRightKeyNum;
    }

    public void setReadAccessRightKeyNum(byte readAccessRightKeyNum) {
        this.readAccessRightKeyNum = readAccessRightKeyNum;
    }

    public byte getWriteAccessRightKeyNum() {
        return writeAccessRightKeyNum;
    }

    public void setWriteAccessRightKeyNum(byte writeAccessRightKeyNum) {
        this.writeAccessRightKeyNum = writeAccessRightKeyNum;
    }

    public byte getReadAndWriteAccessRightKeyNum() {
        return readAndWriteAccessRightKeyNum;
    }

    public void setReadAndWriteAccessRightKeyNum(byte readAndWriteAccessRightKeyNum) {
        this.readAndWriteAccessRightKeyNum = readAndWriteAccessRightKeyNum;
    }

    public byte getChangeAccessRightKeyNum() {
        return changeAccessRightKeyNum;
    }

    public void setChangeAccessRightKeyNum(byte changeAccessRightKeyNum) {
        this.changeAccessRightKeyNum = changeAccessRightKeyNum;
    }

    public int getRecordSize() {
        return recordSize;
    }

    public void setRecordSize(int recordSize) {
        this.recordSize = recordSize;
    }

    public int getMaxNumberOfRecords() {
        return maxNumberOfRecords;
    }

    public void setMaxNumberOfRecords(int maxNumberOfRecords) {
        this.maxNumberOfRecords = maxNumberOfRecords;
    }

    public boolean isAllowedRandomWriteAccess() {
        return allowedRandomWriteAccess;
    }

    public void setAllowedRandomWriteAccess(boolean allowedRandomWriteAccess) {
        this.allowedRandomWriteAccess = allowedRandomWriteAccess;
    }

    public byte getSpecifiesRandomWriteAccessOption() {
        return specifiesRandomWriteAccessOption;
    }

    public void setSpecifiesRandomWriteAccessOption(byte specifiesRandomWriteAccessOption) {
        this.specifiesRandomWriteAccessOption = specifiesRandomWriteAccessOption;
    }
}
