/*
 * Holds one transaction log record. The date, time, amounts, country and currency codes, type and
 * counter are all strings, and the merchant name is raw bytes. Each field has a plain getter and
 * setter that does no parsing or checks, and the fields are package-private.
 */
package com.dorvovan.oaf.apiv3.emv;

/**
 * The entity class of a card's transaction log record.
 */
public class EmvCardLogEntity {

    /**
     * Transaction date
     */
    String transDate;

    /**
     * Transaction time
     */
    String transTime;

    /**
     * Amount
     */
    String amt;

    /**
     * Other amount
     */
    String otherAmt;

    /**
     * Terminal country code
     */
    String cntCode;

    /**
     * Transaction currency code
     */
    String curCode;

    /**
     * Merchant name
     */
    byte[] merName;

    /**
     * Transaction type
     */
    String serveType;

    /**
     * Application transaction counter
     */
    String atc;

    public String getTransDate() {
        return transDate;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public String getTransTime() {
        return transTime;
    }

    public void setTransTime(String transTime) {
        this.transTime = transTime;
    }

    /**
     * The amount stays a string; no number format is applied or checked here.
     */
    public String getAmt() {
        return amt;
    }

    public void setAmt(String amt) {
        this.amt = amt;
    }

    /**
     * Same as amt: the string is stored as given, and a null value is kept as null.
     */
    public String getOtherAmt() {
        return otherAmt;
    }

    public void setOtherAmt(String otherAmt) {
        this.otherAmt = otherAmt;
    }

    public String getCntCode() {
        return cntCode;
    }

    public void setCntCode(String cntCode) {
        this.cntCode = cntCode;
    }

    public String getCurCode() {
        return curCode;
    }

    public void setCurCode(String curCode) {
        this.curCode = curCode;
    }

    /**
     * Returns the stored array itself, so changes the caller makes to it alter this record.
     */
    public byte[] getMerName() {
        return merName;
    }

    /**
     * Stores the caller's array, not a copy, so later edits to that array show up here.
     */
    public void setMerName(byte[] merName) {
        this.merName = merName;
    }

    public String getServeType() {
        return serveType;
    }

    public void setServeType(String serveType) {
        this.serveType = serveType;
    }

    /**
     * The counter is kept as a string; any conversion to a number happens outside this class.
     */
    public String getAtc() {
        return atc;
    }

    public void setAtc(String atc) {
        this.atc = atc;
    }
}
