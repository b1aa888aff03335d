package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * The entity class of a DESFire value file to create.
 */
public class ValueFileEntity {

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
     * Lower limit
     */
    private int lowerLimit;

    /**
     * Upper limit
     */
    private int upperLimit;

    /**
     * Initial value
     */
    private int initValue;

    /**
     * Whether limited credit is enabled
     */
    private boolean limitedCreditEnabled;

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

    public int getLowerLimit() {
        return lowerLimit;
    }

    public void setLowerLimit(int lowerLimit) {
        this.lowerLimit = lowerLimit;
    }

    public int getUpperLimit() {
        return upperLimit;
    }

    public void setUpperLimit(int upperLimit) {
        this.upperLimit = upperLimit;
    }

    public int getInitValue() {
        return initValue;
    }

    public void setInitValue(int initValue) {
        this.initValue = initValue;
    }

    public boolean isLimitedCreditEnabled() {
        return limitedCreditEnabled;
    }

    public void setLimitedCreditEnabled(boolean limitedCreditEnabled) {
        this.limitedCreditEnabled = limitedCreditEnabled;
    }
}
