package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * The entity class of a DESFire standard or backup data file to create.
 */
public class DataFileEntity {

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
     * File size
     */
    private int fileSize;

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

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }
}
