package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * The entity class of a Mifare One block operation.
 */
public class BlockEntity {

    /**
     * Block number
     */
    int blkNo;

    /**
     * Destination block number of a value operation
     */
    int desBlkNo;

    /**
     * Value operation type
     */
    M1CardOperTypeEnum operType;

    /**
     * Block data
     */
    private byte[] blkData;

    /**
     * Block value
     */
    private int blkValue;

    public int getBlkNo() {
        return blkNo;
    }

    public void setBlkNo(int blkNo) {
        this.blkNo = blkNo;
    }

    public int getDesBlkNo() {
        return desBlkNo;
    }

    public void setDesBlkNo(int desBlkNo) {
        this.desBlkNo = desBlkNo;
    }

    public M1CardOperTypeEnum getOperType() {
        return operType;
    }

    public void setOperType(M1CardOperTypeEnum operType) {
        this.operType = operType;
    }

    public byte[] getBlkData() {
        return blkData;
    }

    public void setBlkData(byte[] blkData) {
        this.blkData = blkData;
    }

    public int getBlkValue() {
        return blkValue;
    }

    public void setBlkValue(int blkValue) {
        this.blkValue = blkValue;
    }
}
