/*
 * Carries the card type, mode, zone and password that MemoryCardHandler.verify checks. The setter
 * keeps the caller's password array itself rather than a copy, so clearing that array afterwards
 * also clears what this entity holds.
 */
package com.dorvovan.oaf.apiv3.card.memory;

import com.dorvovan.oaf.apiv3.device.reader.CardTypeEnum;

/**
 * The entity class of a memory card password verification.
 */
public class VerifyEntity {

    /**
     * Memory card type
     */
    private CardTypeEnum cardType;

    /**
     * Mode
     */
    private int mode;

    /**
     * Password
     */
    private byte[] pwd;

    /**
     * Zone
     */
    private int zone;

    public CardTypeEnum getCardType() {
        return cardType;
    }

    public void setCardType(CardTypeEnum cardType) {
        this.cardType = cardType;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public byte[] getPwd() {
        return pwd;
    }

    public void setPwd(byte[] pwd) {
        this.pwd = pwd;
    }

    public int getZone() {
        return zone;
    }

    public void setZone(int zone) {
        this.zone = zone;
    }
}
