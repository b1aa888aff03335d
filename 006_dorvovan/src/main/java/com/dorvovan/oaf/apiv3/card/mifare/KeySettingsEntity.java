package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * The entity class of a DESFire application's key settings.
 */
public class KeySettingsEntity {

    /**
     * Key settings
     */
    byte keySettings;

    /**
     * Maximum number of keys
     */
    byte maxKeyNum;

    public byte getKeySettings() {
        return keySettings;
    }

    public byte getMaxKeyNum() {
        return maxKeyNum;
    }
}
