/*
 * Carries the parameters of one encryption or decryption request: operation, algorithm, key type,
 * key owner, IV and data. Both constructors store the arrays as given, and the getters return the
 * same references. The shorter constructor sets no key type or IV, so these read back as 0 and
 * null.
 */
package com.dorvovan.oaf.key;

/**
 * Description 3DES Encryption or Decryption Class
 */

public class EncryptionDecrypt {

    public static final int OP_ENCRYPTION  = 0; // encryption
    public static final int OP_DECRYPT  = 1; // decryption

    public static final int ALGORITHM_3DES  = 0; // 3DES
    public static final int ALGORITHM_DES  = 1; // DES
    public static final int ALGORITHM_SM4  = 2; // SM4
    public static final int ALGORITHM_RSA  = 3; // RSA
    public static final int ALGORITHM_SM2  = 4; // SM2

    /**
     * 0xff marks an algorithm outside the values 0 to 4 above.
     */
    public static final int ALGORITHM_DEFAULT  = 0xff; // others


    public static final int KEY_TMK = 2; // TMK
    public static final int KEY_PIK = 1; // PIK
    public static final int KEY_TDK = 3; // TDK


    public static final int KEY_PRIVATE = 0xD0;

    /**
     * The value is not validated; anything other than 0 or 1 is stored as given.
     */
    private int op; // 0 encrypt,1 decrypt
    private int algorithmType; // Algorithm Type
    private int keyType; // Key Type
    private int keyOwner; // Key Owner 
    private byte[] initVector; // IVData
    private byte[] text; // Data

    /**
     * The key type stays 0 and initVector stays null; callers that need them use the six-argument
     * constructor.
     */
    public EncryptionDecrypt(int op, int algorithmType, int keyOwner, byte[] text) {

        this.op = op;
        this.algorithmType = algorithmType;
        this.keyOwner = keyOwner;
        this.text = text;
    }

    public EncryptionDecrypt(int op, int algorithmType, int keyType, int keyOwner, byte[] initVector, byte[] text) {

        this.op = op;
        this.algorithmType = algorithmType;
        this.keyType = keyType;
        this.keyOwner = keyOwner;
        this.initVector = initVector;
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
