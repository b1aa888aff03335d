package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * The entity class of a Mifare One sector authentication.
 */
public class AuthEntity {

    /**
     * Key type, key A or key B
     */
    M1KeyTypeEnum keyType;

    /**
     * Card UID (HexString)
     */
    String uid;

    /**
     * Block number
     */
    int blkNo;

    /**
     * Key
     */
    byte[] pwd;

    public M1KeyTypeEnum getKeyType() {
        return keyType;
    }

    public void setKeyType(M1KeyTypeEnum keyType) {
        this.keyType = keyType;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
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
}
