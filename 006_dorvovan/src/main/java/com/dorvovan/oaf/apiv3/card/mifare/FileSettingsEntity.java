package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * The entity class of a DESFire file's settings.
 */
public class FileSettingsEntity {

    /**
     * File type
     */
    byte fileType;

    /**
     * Communication settings
     */
    byte commSettings;

    /**
     * Key number of the read access right
     */
    byte readAccessRightKeyNum;

    /**
     * Key number of the write access right
     */
    byte writeAccessRightKeyNum;

    /**
     * Key number of the read and write access right
     */
    byte readAndWriteAccessRightKeyNum;

    /**
     * Key number of the change access right
     */
    byte changeAccessRightKeyNum;

    /**
     * File size of a data file
     */
    int fileSize;

    /**
     * Lower limit of a value file
     */
    int lowerLimit;

    /**
     * Upper limit of a value file
     */
    int upperLimit;

    /**
     * Limited credit value of a value file
     */
    int limitedCreditValue;

    /**
     * Whether limited credit is enabled
     */
    boolean limitedCreditEnabled;

    /**
     * Record size of a record file
     */
    int recordSize;

    /**
     * Maximum number of records
     */
    int maxNumberOfRecords;

    /**
     * Current number of records
     */
    int currentNumberOfRecords;

    public byte getFileType() {
        return fileType;
    }

    public byte getCommSettings() {
        return commSettings;
    }

    public byte getReadAccessRightKeyNum() {
        return readAccessRightKeyNum;
    }

    public byte getWriteAccessRightKeyNum() {
        return writeAccessRightKeyNum;
    }

    public byte getReadAndWriteAccessRightKeyNum() {
        return readAndWriteAccessRightKeyNum;
    }

    public byte getChangeAccessRightKeyNum() {
        return changeAccessRightKeyNum;
    }

    public int getFileSize() {
        return fileSize;
    }

    public int getLowerLimit() {
        return lowerLimit;
    }

    public int getUpperLimit() {
        return upperLimit;
    }

    public int getLimitedCreditValue() {
        return limitedCreditValue;
    }

    public boolean isLimitedCreditEnabled() {
        return limitedCreditEnabled;
    }

    public int getRecordSize() {
        return recordSize;
    }

    public int getMaxNumberOfRecords() {
        return maxNumberOfRecords;
    }

    public int getCurrentNumberOfRecords() {
        return currentNumberOfRecords;
    }
}
