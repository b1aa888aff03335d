package com.dorvovan.oaf.apiv3.hsm.p2pe;

/**
 * The entity class of a customised P2PE encryption of the card data.
 */
public class P2PECustomizedEncryptionEntity {

    /**
     * Rules that select and arrange the data to encrypt
     */
    private byte[] dataEncryptionRules;

    /**
     * Padding mode of the last block
     */
    private EncryptPaddingModeEnum encryptPaddingModeEnum;

    /**
     * Padding character
     */
    private byte encryptPaddingCharacter;

    public byte[] getDataEncryptionRules() {
        return dataEncryptionRules;
    }

    public void setDataEncryptionRules(byte[] dataEncryptionRules) {
        this.dataEncryptionRules = dataEncryptionRules;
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
