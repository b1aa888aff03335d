/*
 * Holds three settings for a customised cipher-text request behind getters and setters, with no
 * checks: both bytes start at 0 and the rules array starts null until set.
 */
package com.dorvovan.libpboc;

/**
 * Custom P2PE cipher-text request handed to the kernel (getSredCustomizedCipherText).
 */
public class EmvP2PECustomConfiguration {
    private byte encryptPaddingMode;
    private byte encryptPaddingCharacter;
    private byte[] dataEncryptionRules;

    public byte getEncryptPaddingMode() {
        return encryptPaddingMode;
    }

    public void setEncryptPaddingMode(byte encryptPaddingMode) {
        this.encryptPaddingMode = encryptPaddingMode;
    }

    public byte getEncryptPaddingCharacter() {
        return encryptPaddingCharacter;
    }

    public void setEncryptPaddingCharacter(byte encryptPaddingCharacter) {
        this.encryptPaddingCharacter = encryptPaddingCharacter;
    }

    public byte[] getDataEncryptionRules() {
        return dataEncryptionRules;
    }

    /**
     * Keeps the caller's array itself rather than a copy, so later changes to it show through the
     * getter.
     */
    public void setDataEncryptionRules(byte[] dataEncryptionRules) {
        this.dataEncryptionRules = dataEncryptionRules;
    }
}
