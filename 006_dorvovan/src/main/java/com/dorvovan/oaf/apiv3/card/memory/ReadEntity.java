/*
 * Holds the parameters for a memory card read and is passed to MemoryCardHandler's read, which
 * returns the bytes. Address, length and zone are plain ints with no range checks here. Any field
 * left unset keeps its default: 0 for the ints and null for the card type.
 */
package com.dorvovan.oaf.apiv3.card.memory;

import com.dorvovan.oaf.apiv3.device.reader.CardTypeEnum;

/**
 * The entity class of a memory card read.
 */
public class ReadEntity {

    /**
     * Memory card type
     */
    private CardTypeEnum cardType;

    /**
     * Start address
     */
    private int address;

    /**
     * Length to read
     */
    private int readLen;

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

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public int getReadLen() {
        return readLen;
    }

    public void setReadLen(int readLen) {
        this.readLen = readLen;
    }

    public int getZone() {
        return zone;
    }

    public void setZone(int zone) {
        this.zone = zone;
    }
}
