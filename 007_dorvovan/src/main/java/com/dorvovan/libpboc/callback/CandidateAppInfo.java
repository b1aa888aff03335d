/*
 * Holds one candidate application's fields as raw bytes behind getters and setters only; no
 * decoding or copying is done, so each array keeps exactly the bytes the caller set, and an array
 * never set stays null.
 */
package com.dorvovan.libpboc.callback;

/**
 * One candidate application of the selection list.
 */
public class CandidateAppInfo {
    private byte[] aid;
    private byte[] appLabel;
    private byte[] preferName;
    private byte[] langPrefer;
    /**
     * priority and icti are signed Java bytes, so a value above 127 reads back negative; mask with
     * 0xFF to get 0 to 255.
     */
    private byte priority;
    private byte icti;
    private byte[] rfu;

    public byte[] getAid() {
        return aid;
    }

    public void setAid(byte[] aid) {
        this.aid = aid;
    }

    public byte[] getAppLabel() {
        return appLabel;
    }

    public void setAppLabel(byte[] appLabel) {
        this.appLabel = appLabel;
    }

    public byte[] getPreferName() {
        return preferName;
    }

    public void setPreferName(byte[] preferName) {
        this.preferName = preferName;
    }

    public byte[] getLangPrefer() {
        return langPrefer;
    }

    public void setLangPrefer(byte[] langPrefer) {
        this.langPrefer = langPrefer;
    }

    public byte getPriority() {
        return priority;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    public byte getIcti() {
        return icti;
    }

    public void setIcti(byte icti) {
        this.icti = icti;
    }

    public byte[] getRfu() {
        return rfu;
    }

    public void setRfu(byte[] rfu) {
        this.rfu = rfu;
    }
}
