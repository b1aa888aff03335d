package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * The entity class of a DESFire card's version information.
 */
public class VersionEntity {

    /**
     * Hardware vendor ID
     */
    byte hwVendorId;

    /**
     * Hardware type
     */
    byte hwType;

    /**
     * Hardware subtype
     */
    byte hwSubType;

    /**
     * Hardware major version
     */
    byte hwMajorVer;

    /**
     * Hardware minor version
     */
    byte hwMinorVer;

    /**
     * Hardware storage size
     */
    byte hwSize;

    /**
     * Hardware protocol type
     */
    byte hwProtocol;

    /**
     * Software vendor ID
     */
    byte swVendorId;

    /**
     * Software type
     */
    byte swType;

    /**
     * Software subtype
     */
    byte swSubType;

    /**
     * Software major version
     */
    byte swMajorVer;

    /**
     * Software minor version
     */
    byte swMinorVer;

    /**
     * Software storage size
     */
    byte swSize;

    /**
     * Software protocol type
     */
    byte swProtocol;

    /**
     * Card UID
     */
    byte[] uid;

    /**
     * Production batch number
     */
    byte[] batchNo;

    /**
     * Calendar week of production
     */
    byte weekOfProduction;

    /**
     * Year of production
     */
    byte yearOfProduction;

    public byte getHwVendorId() {
        return hwVendorId;
    }

    public byte getHwType() {
        return hwType;
    }

    public byte getHwSubType() {
        return hwSubType;
    }

    public byte getHwMajorVer() {
        return hwMajorVer;
    }

    public byte getHwMinorVer() {
        return hwMinorVer;
    }

    public byte getHwSize() {
        return hwSize;
    }

    public byte getHwProtocol() {
        return hwProtocol;
    }

    public byte getSwVendorId() {
        return swVendorId;
    }

    public byte getSwType() {
        return swType;
    }

    public byte getSwSubType() {
        return swSubType;
    }

    public byte getSwMajorVer() {
        return swMajorVer;
    }

    public byte getSwMinorVer() {
        return swMinorVer;
    }

    public byte getSwSize() {
        return swSize;
    }

    public byte getSwProtocol() {
        return swProtocol;
    }

    public byte[] getUid() {
        return uid;
    }

    public byte[] getBatchNo() {
        return batchNo;
    }

    public byte getWeekOfProduction() {
        return weekOfProduction;
    }

    public byte getYearOfProduction() {
        return yearOfProduction;
    }
}
