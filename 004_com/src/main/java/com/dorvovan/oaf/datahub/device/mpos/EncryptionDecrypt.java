/*
 * Request model for cipher operations: operation, algorithm, key category, key owner, an
 * initialization vector and the input bytes. Constants give the codes for the operation (encrypt
 * 0, decrypt 1), the algorithm and the key category; the constructors do not enforce any of them.
 */
package com.dorvovan.oaf.datahub.device.mpos;

/**
 * 加解密、验签求签
 */
public class EncryptionDecrypt {

    /* 运算操作 */
    public static final int OP_ENCRYPTION = 0;
    public static final int OP_DECRYPT = 1;

    /* 运算算法 */
    public static final int ALGORITHM_3DES = 0;
    public static final int ALGORITHM_DES = 1;
    public static final int ALGORITHM_SM4 = 2;
    public static final int ALGORITHM_RSA = 3;
    public static final int ALGORITHM_SM2 = 4;
    /**
     * ALGORITHM_DEFAULT is 255, the largest unsigned byte value.
     */
    public static final int ALGORITHM_DEFAULT = 255;

    /* 密钥类别 */
    public static final int KEY_TMK = 2;
    public static final int KEY_PIK = 1;
    public static final int KEY_TDK = 3;
    /**
     * KEY_PRIVATE is 0xD0, which is 208, far above the small codes of the other key categories.
     */
    public static final int KEY_PRIVATE = 0xD0;

    private int op;
    private int algorithmType;
    private int keyType;
    private int keyOwner;
    private byte[] initVector;
    private byte[] text;

    /**
     * Sets every field, including keyType and initVector.
     */
    public EncryptionDecrypt(int op, int algorithmType, int keyType, int keyOwner, byte[] initVector,
            byte[] text) {
        this.op = op;
        this.algorithmType = algorithmType;
        this.keyType = keyType;
        this.keyOwner = keyOwner;
        this.initVector = initVector;
        this.text = text;
    }

    /**
     * Short form: keyType stays 0, which matches no KEY_ constant, and initVector stays null.
     */
    public EncryptionDecrypt(int op, int algorithmType, int keyOwner, byte[] text) {
        this.op = op;
        this.algorithmType = algorithmType;
        this.keyOwner = keyOwner;
        this.text = text;
    }

    public int getOp() {
        return op;
    }

    public int getAlgorithmType() {
        return algorithmType;
    }

    public int getKeyType() {
        return keyType;
    }

    public int getKeyOwner() {
        return keyOwner;
    }

    public byte[] getInitVector() {
        return initVector;
    }

    public byte[] getText() {
        return text;
    }
}
