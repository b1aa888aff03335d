package com.dorvovan.oaf.apiv3.device.reader;

/**
 * The entity class of a type A RF card's information.
 */
public class TypeAInfoEntity {

    /**
     * UID
     */
    byte[] uid;

    /**
     * SAK
     */
    byte sak;

    /**
     * ATQA
     */
    byte[] atqa;

    /**
     * ATS
     */
    byte[] ats;

    public byte[] getUid() {
        return uid;
    }

    public byte getSak() {
        return sak;
    }

    public byte[] getAtqa() {
        return atqa;
    }

    public byte[] getAts() {
        return ats;
    }
}
