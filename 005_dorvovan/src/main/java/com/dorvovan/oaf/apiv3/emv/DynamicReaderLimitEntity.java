/*
 * Describes one dynamic reader limit entry, keyed by an AID byte array, as passed in lists to
 * EmvHandler.setDynamicReaderLimitList. Boolean flags choose which checks apply, and three byte
 * arrays carry the limit values. The flags and the limits are separate fields with no link kept
 * between them. Setters store arrays by reference and getters hand back the same instances, so a
 * caller that changes an array afterwards changes this entry too.
 */
package com.dorvovan.oaf.apiv3.emv;

/**
 * Only the default constructor exists, so until setters run every flag is false,
 * authOfZeroCheckOption is 0 and every array is null.
 */
public class DynamicReaderLimitEntity {

    /**
     * Application identifier AID (prior match)
     */
    private byte[] appProgID;

    /**
     * Whether check the status of CVM and TRM
     */
    private boolean statusCheck;

    /**
     * Whether check Amount Authorised (Zero)
     */
    private boolean authOfZeroCheck;

    /**
     * Terminal limit check for authorized amount of zero.
     */
    private byte authOfZeroCheckOption;

    /**
     * Whether check Contactless Transaction Limit
     */
    private boolean readerContactlessTransLimitCheck;

    /**
     * Check whether the Contactless CVM Limit has been Reached
     */
    private boolean readerCVMReqLimitCheck;

    /**
     * Whether check Contactless Floor Limit has been Reached
     */
    private boolean readerContactlessFloorLimitCheck;

    /**
     * Whether it supports Terminal Risk Management
     */
    private boolean drlSupport;

    /**
     * Contactless Transaction Limits
     */
    private byte[] readerContactlessTransLimit;

    /**
     * CVM Cap
     */
    private byte[] readerCVMReqLimit;

    /**
     * Contactless Floor Limits
     */
    private byte[] readerContactlessFloorLimit;

    public byte[] getAppProgID() {
        return appProgID;
    }

    /**
     * The caller's array is kept as is, with no copy and no length check.
     */
    public void setAppProgID(byte[] appProgID) {
        this.appProgID = appProgID;
    }

    public boolean isStatusCheck() {
        return statusCheck;
    }

    public void setStatusCheck(boolean statusCheck) {
        this.statusCheck = statusCheck;
    }

    public boolean isAuthOfZeroCheck() {
        return authOfZeroCheck;
    }

    public void setAuthOfZeroCheck(boolean authOfZeroCheck) {
        this.authOfZeroCheck = authOfZeroCheck;
    }

    public byte getAuthOfZeroCheckOption() {
        return authOfZeroCheckOption;
    }

    /**
     * Kept apart from authOfZeroCheck, and nothing here requires that flag to be set for this
     * option to be stored.
     */
    public void setAuthOfZeroCheckOption(byte authOfZeroCheckOption) {
        this.authOfZeroCheckOption = authOfZeroCheckOption;
    }

    public boolean isReaderContactlessTransLimitCheck() {
        return readerContactlessTransLimitCheck;
    }

    public void setReaderContactlessTransLimitCheck(boolean readerContactlessTransLimitCheck) {
        this.readerContactlessTransLimitCheck = readerContactlessTransLimitCheck;
    }

    public boolean isReaderCVMReqLimitCheck() {
        return readerCVMReqLimitCheck;
    }

    public void setReaderCVMReqLimitCheck(boolean readerCVMReqLimitCheck) {
        this.readerCVMReqLimitCheck = readerCVMReqLimitCheck;
    }

    public boolean isReaderContactlessFloorLimitCheck() {
        return readerContactlessFloorLimitCheck;
    }

    public void setReaderContactlessFloorLimitCheck(boolean readerContactlessFloorLimitCheck) {
        this.readerContactlessFloorLimitCheck = readerContactlessFloorLimitCheck;
    }

    public boolean isDrlSupport() {
        return drlSupport;
    }

    public void setDrlSupport(boolean drlSupport) {
        this.drlSupport = drlSupport;
    }

    public byte[] getReaderContactlessTransLimit() {
        return readerContactlessTransLimit;
    }

    /**
     * Not checked for length or format. Setting a limit does not enable
     * readerContactlessTransLimitCheck, which must be set on its own.
     */
    public void setReaderContactlessTransLimit(byte[] readerContactlessTransLimit) {
        this.readerContactlessTransLimit = readerContactlessTransLimit;
    }

    public byte[] getReaderCVMReqLimit() {
        return readerCVMReqLimit;
    }

    /**
     * Setting this does not enable readerCVMReqLimitCheck; the flag is set separately.
     */
    public void setReaderCVMReqLimit(byte[] readerCVMReqLimit) {
        this.readerCVMReqLimit = readerCVMReqLimit;
    }

    public byte[] getReaderContactlessFloorLimit() {
        return readerContactlessFloorLimit;
    }

    /**
     * Setting this does not enable readerContactlessFloorLimitCheck; the flag is set separately.
     */
    public void setReaderContactlessFloorLimit(byte[] readerContactlessFloorLimit) {
        this.readerContactlessFloorLimit = readerContactlessFloorLimit;
    }
}
