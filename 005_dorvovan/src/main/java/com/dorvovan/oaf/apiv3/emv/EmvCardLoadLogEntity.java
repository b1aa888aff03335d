package com.dorvovan.oaf.apiv3.emv;

/**
 * The entity class of a card's load log record.
 */
public class EmvCardLoadLogEntity {

    /**
     * P1 of the PUT DATA command
     */
    String p1;

    /**
     * P2 of the PUT DATA command
     */
    String p2;

    /**
     * Value before the load
     */
    String before;

    /**
     * Value after the load
     */
    String after;

    /**
     * Transaction date
     */
    String transDate;

    /**
     * Transaction time
     */
    String transTime;

    /**
     * Terminal country code
     */
    String cntCode;

    /**
     * Merchant name
     */
    byte[] merName;

    /**
     * Application transaction counter
     */
    String atc;

    public String getP1() {
        return p1;
    }

    public void setP1(String p1) {
        this.p1 = p1;
    }

    public String getP2() {
        return p2;
    }

    public void setP2(String p2) {
        this.p2 = p2;
    }

    public String getBefore() {
        return before;
    }

    public void setBefore(String before) {
        this.before = before;
    }

    public String getAfter() {
        return after;
    }

    public void setAfter(String after) {
        this.after = after;
    }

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

    public String getCntCode() {
        return cntCode;
    }

    public void setCntCode(String cntCode) {
        this.cntCode = cntCode;
    }

    public byte[] getMerName() {
        return merName;
    }

    public void setMerName(byte[] merName) {
        this.merName = merName;
    }

    public String getAtc() {
        return atc;
    }

    public void setAtc(String atc) {
        this.atc = atc;
    }
}
