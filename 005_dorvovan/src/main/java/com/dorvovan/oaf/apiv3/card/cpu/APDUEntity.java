package com.dorvovan.oaf.apiv3.card.cpu;

/**
 * The entity class of an APDU command and its response.
 */
public class APDUEntity {

    /**
     * Class byte
     */
    private byte cla;

    /**
     * Instruction byte
     */
    private byte ins;

    /**
     * Parameter 1
     */
    private byte p1;

    /**
     * Parameter 2
     */
    private byte p2;

    /**
     * Length of the command data
     */
    private int lc;

    /**
     * Expected length of the response data; -1 sends no Le byte
     */
    private int le;

    /**
     * Command data
     */
    private byte[] dataIn;

    /**
     * Response data without the status words
     */
    private byte[] dataOut;

    /**
     * Length of the response data
     */
    private int dataOutLen;

    /**
     * Status word 1
     */
    private int swa;

    /**
     * Status word 2
     */
    private int swb;

    public byte getCla() {
        return cla;
    }

    public void setCla(byte cla) {
        this.cla = cla;
    }

    public byte getIns() {
        return ins;
    }

    public void setIns(byte ins) {
        this.ins = ins;
    }

    public byte getP1() {
        return p1;
    }

    public void setP1(byte p1) {
        this.p1 = p1;
    }

    public byte getP2() {
        return p2;
    }

    public void setP2(byte p2) {
        this.p2 = p2;
    }

    public int getLc() {
        return lc;
    }

    public void setLc(int lc) {
        this.lc = lc;
    }

    public int getLe() {
        return le;
    }

    public void setLe(int le) {
        this.le = le;
    }

    public byte[] getDataIn() {
        return dataIn;
    }

    public void setDataIn(byte[] dataIn) {
        this.dataIn = dataIn;
    }

    public byte[] getDataOut() {
        return dataOut;
    }

    public void setDataOut(byte[] dataOut) {
        this.dataOut = dataOut;
    }

    public int getDataOutLen() {
        return dataOutLen;
    }

    public void setDataOutLen(int dataOutLen) {
        this.dataOutLen = dataOutLen;
    }

    public int getSwa() {
        return swa;
    }

    public void setSwa(int swa) {
        this.swa = swa;
    }

    public int getSwb() {
        return swb;
    }

    public void setSwb(int swb) {
        this.swb = swb;
    }
}
