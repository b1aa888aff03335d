/*
 * Holds one candidate application as raw values: byte arrays for the AID, label, language
 * preference, preferred name and reserved data, and single bytes for priority and code table
 * index. The fields are package-private, so code in the same package can fill the label and
 * reserved data even though no setters exist for them.
 */
package com.dorvovan.oaf.apiv3.emv;

/**
 * The entity class of a candidate application.
 */
public class CandidateAppInfoEntity {

    /**
     * AID
     */
    byte[] aid;

    /**
     * Application label
     */
    byte[] appLabel;

    /**
     * Language preference
     */
    byte[] langPrefer;

    /**
     * Application preferred name
     */
    byte[] preferName;

    /**
     * Reserved
     */
    byte[] rfu;

    /**
     * Application priority indicator
     */
    byte priority;

    /**
     * Issuer code table index
     */
    byte icti;

    public byte[] getAid() {
        return aid;
    }

    public void setAid(byte[] aid) {
        this.aid = aid;
    }

    /**
     * No setter exists, so appLabel can only be set from within this package.
     */
    public byte[] getAppLabel() {
        return appLabel;
    }

    public byte[] getLangPrefer() {
        return langPrefer;
    }

    public void setLangPrefer(byte[] langPrefer) {
        this.langPrefer = langPrefer;
    }

    public byte[] getPreferName() {
        return preferName;
    }

    public void setPreferName(byte[] preferName) {
        this.preferName = preferName;
    }

    /**
     * Like appLabel, rfu has no setter and is filled only from within the package.
     */
    public byte[] getRfu() {
        return rfu;
    }

    /**
     * This is a Java byte, so any value above 0x7F reads as negative; mask it with 0xFF to get 0
     * to 255.
     */
    public byte getPriority() {
        return priority;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    /**
     * This is also a signed byte, so the same 0xFF mask applies when it is read as a number.
     */
    public byte getIcti() {
        return icti;
    }

    public void setIcti(byte icti) {
        this.icti = icti;
    }
}
