package com.dorvovan.oaf.apiv3.card.memory;

import com.dorvovan.oaf.apiv3.device.reader.CardTypeEnum;

/**
 * The entity class of reading a memory card's error counter.
 */
public class ReadECEntity {

    /**
     * Memory card type
     */
    private CardTypeEnum cardType;

    /**
     * Mode
     */
    private int mode;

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

    public int getZone() {
        return zone;
    }

    public void setZone(int zone) {
        this.zone = zone;
    }
}
