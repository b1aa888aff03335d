/*
 * Carries the inputs of a single card block operation as a plain mutable bean. Each constructor
 * fills only the fields that one kind of request needs and leaves every other field at 0 or null.
 * Code that reads the bean must therefore use only the fields that match the constructor chosen.
 * Byte arrays are kept by reference, not copied, so a caller changing its array afterwards changes
 * the bean too.
 */
package com.dorvovan.oaf.datahub.device.paymentmedium;

public class M1CardBean {


    private int keyType;

    private int blkNo;

    private byte[] pwd;

    private byte[] blkValue;

    private int operType;

    private int updBlkNo;

    private int cardType;

    private byte[] serialNo;

    private int lenToRead;

    /**
     * Authentication form: card type, key type, block number, password bytes and serial number are
     * set, while lenToRead, blkValue, operType and updBlkNo stay 0 or null.
     */
    public M1CardBean(int cardType, int keyType, int blkNo, byte[] pwd, byte[] serialNo) {
        this.keyType = keyType;
        this.blkNo = blkNo;
        this.pwd = pwd;
        this.cardType = cardType;
        this.serialNo = serialNo;
    }

    public M1CardBean(int cardType, int blkNo, int lenToRead) {
        this.cardType = cardType;
        this.blkNo = blkNo;
        this.lenToRead = lenToRead;
    }

    public M1CardBean(int cardType, int blkNo, byte[] blkValue) {
        this.cardType = cardType;
        this.blkNo = blkNo;
        this.blkValue = blkValue;
    }

    /**
     * Unlike the other three constructors, this one sets no cardType, so it stays 0.
     */
    public M1CardBean(int operType, int blkNo, int updBlkNo, byte[] blkValue) {
        this.updBlkNo = updBlkNo;
        this.operType = operType;
        this.blkValue = blkValue;
        this.blkNo = blkNo;
    }

    public int getLenToRead() {
        return lenToRead;
    }

    public void setLenToRead(int lenToRead) {
        this.lenToRead = lenToRead;
    }

    public int getKeyType() {
        return keyType;
    }

    public void setKeyType(int keyType) {
        this.keyType = keyType;
    }

    public int getBlkNo() {
        return blkNo;
    }

    public void setBlkNo(int blkNo) {
        this.blkNo = blkNo;
    }

    public byte[] getPwd() {
        return pwd;
    }

    public void setPwd(byte[] pwd) {
        this.pwd = pwd;
    }

    public byte[] getBlkValue() {
        return blkValue;
    }

    public void setBlkValue(byte[] blkValue) {
        this.blkValue = blkValue;
    }

    public int getOperType() {
        return operType;
    }

    public void setOperType(int operType) {
        this.operType = operType;
    }

    public int getUpdBlkNo() {
        return updBlkNo;
    }

    public void setUpdBlkNo(int updBlkNo) {
        this.updBlkNo = updBlkNo;
    }

    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public byte[] getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(byte[] serialNo) {
        this.serialNo = serialNo;
    }
}
