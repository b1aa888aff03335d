/*
 * Key download request: an algorithm code (RSA 1 or DSA 2), a key kind (PK 0 or SK 1) and the key
 * bytes.
 */
package com.dorvovan.oaf.datahub.device.mpos;

public class DownloadPKSK {
    public static final int ALGORITHM_RSA = 1;

    public static final int ALGORITHM_DSA = 2;

    public static final int KEY_PK = 0;

    public static final int KEY_SK = 1;

    private int algorithmType;
    private int keyType;
    private byte[] text;

    /**
     * Values are stored unchecked, so codes outside the constants are accepted.
     */
    public DownloadPKSK(int algorithmType, int keyType, byte[] text) {
        this.algorithmType = algorithmType;
        this.keyType = keyType;
        this.text = text;
    }

    public int getAlgorithmType() {
        return algorithmType;
    }

    public int getKeyType() {
        return keyType;
    }

    public byte[] getText() {
        return text;
    }
}
