/*
 * Holds encrypted EMV data taken from a device response after dropping the response's first byte;
 * the array is stored and returned as the same reference.
 */
package com.dorvovan.oaf.jf_card;

/**
 * describe EMV Data encryption result class
 */

public class EncryptIcDataResult {
    /**
     * Encrypted EMV data
     */

    private byte[] encryptData;

    public EncryptIcDataResult(byte[] data) {
        super();
        // A 5-byte input keeps bytes 1 to 4 as a 4-byte array; null or empty input gives an empty
        // array, never null.
        if(null != data && data.length > 0) {
            encryptData = new byte[data.length - 1];
            System.arraycopy(data, 1, encryptData, 0, data.length - 1);
        } else {
            encryptData = new byte[0];
        }
    }

    public byte[] getEncryptData() {
        return encryptData;
    }

    public void setEncryptData(byte[] encryptData) {
        this.encryptData = encryptData;
    }
}
