package com.dorvovan.oaf.apiv3.hsm.p2pe;

/**
 * The entity class of the padding of one encrypted P2PE data item.
 */
public class P2PEPaddingConfiguration {

    /**
     * Length of the data appended on the left
     */
    private int leftAppendDataLen;

    /**
     * Data appended on the left
     */
    private byte[] leftAppendData;

    /**
     * Length of the data appended on the right
     */
    private int rightAppendDataLen;

    /**
     * Data appended on the right
     */
    private byte[] rightAppendData;

    /**
     * Padding mode of the last block
     */
    private EncryptPaddingModeEnum encryptPaddingModeEnum;

    /**
     * Padding character
     */
    private byte encryptPaddingCharacter;

    public int getLeftAppendDataLen() {
        return leftAppendDataLen;
    }

    public void setLeftAppendDataLen(int leftAppendDataLen) {
        this.leftAppendDataLen = leftAppendDataLen;
    }

    public byte[] getLeftAppendData() {
        return leftAppendData;
    }

    public void setLeftAppendData(byte[] leftAppendData) {
        this.leftAppendData = leftAppendData;
    }

    public int getRightAppendDataLen() {
        return rightAppendDataLen;
    }

    public void setRightAppendDataLen(int rightAppendDataLen) {
        this.rightAppendDataLen = rightAppendDataLen;
    }

    public byte[] getRightAppendData() {
        return rightAppendData;
    }

    public void setRightAppendData(byte[] rightAppendData) {
        this.rightAppendData = rightAppendData;
    }

    public EncryptPaddingModeEnum getEncryptPaddingModeEnum() {
        return encryptPaddingModeEnum;
    }

    public void setEncryptPaddingModeEnum(EncryptPaddingModeEnum encryptPaddingModeEnum) {
        this.encryptPaddingModeEnum = encryptPaddingModeEnum;
    }

    public byte getEncryptPaddingCharacter() {
        return encryptPaddingCharacter;
    }

    public void setEncryptPaddingCharacter(byte encryptPaddingCharacter) {
        this.encryptPaddingCharacter = encryptPaddingCharacter;
    }
}
