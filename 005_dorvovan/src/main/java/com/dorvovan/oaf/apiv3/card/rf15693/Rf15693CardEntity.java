/*
 * Holds an ISO 15693 card's system information as plain fields with no checks: flag, UID, DSFID,
 * AFI, block count, block size and IC reference. Java bytes are signed, so a stored value such as
 * 0xE0 reads back as -32 and must be masked with 0xFF for unsigned use.
 */
package com.dorvovan.oaf.apiv3.card.rf15693;

/**
 * The entity class of an ISO 15693 card's information.
 */
public class Rf15693CardEntity {

    /**
     * Information flag
     */
    private byte infoFlag;

    /**
     * Card UID, 8 bytes
     */
    private byte[] cardUid;

    /**
     * Data storage format identifier
     */
    private byte dsfid;

    /**
     * Application family identifier
     */
    private byte afi;

    /**
     * Number of blocks
     */
    private int totalBlockNum;

    /**
     * Size of one block
     */
    private int singleBlockSize;

    /**
     * IC reference
     */
    private byte icReference;

    public byte getInfoFlag() {
        return infoFlag;
    }

    public void setInfoFlag(byte infoFlag) {
        this.infoFlag = infoFlag;
    }

    /**
     * Returns the stored array itself, so changes to it alter this entity. setCardUid likewise
     * keeps the caller's array rather than a copy.
     */
    public byte[] getCardUid() {
        return cardUid;
    }

    public void setCardUid(byte[] cardUid) {
        this.cardUid = cardUid;
    }

    public byte getDsfid() {
        return dsfid;
    }

    public void setDsfid(byte dsfid) {
        this.dsfid = dsfid;
    }

    public byte getAfi() {
        return afi;
    }

    public void setAfi(byte afi) {
        this.afi = afi;
    }

    public int getTotalBlockNum() {
        return totalBlockNum;
    }

    /**
     * Block count and block size are independent ints, and the card's capacity is their product.
     */
    public void setTotalBlockNum(int totalBlockNum) {
        this.totalBlockNum = totalBlockNum;
    }

    public int getSingleBlockSize() {
        return singleBlockSize;
    }

    public void setSingleBlockSize(int singleBlockSize) {
        this.singleBlockSize = singleBlockSize;
    }

    public byte getIcReference() {
        return icReference;
    }

    public void setIcReference(byte icReference) {
        this.icReference = icReference;
    }
}
