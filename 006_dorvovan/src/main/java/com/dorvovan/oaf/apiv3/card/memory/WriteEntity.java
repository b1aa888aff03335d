/*
 * Holds the parameters for MemoryCardHandler.write: card type, start address, zone, the data array
 * and a separate length. writeLen is stored independently of writeData.length, and nothing here
 * keeps the two in step.
 */
package com.dorvovan.oaf.apiv3.card.memory;

import com.dorvovan.oaf.apiv3.device.reader.CardTypeEnum;

/**
 * The entity class of a memory card write.
 */
public class WriteEntity {

    /**
     * Memory card type
     */
    private CardTypeEnum cardType;

    /**
     * Start address
     */
    private int address;

    /**
     * Data to write
     */
    private byte[] writeData;

    /**
     * Length to write
     */
    private int writeLen;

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

    public byte[] getWriteData() {
        return writeData;
    }

    /**
     * Stores the array itself, not a copy, and does not update writeLen to match it.
     */
    public void setWriteData(byte[] writeData) {
        this.writeData = writeData;
    }

    public int getWriteLen() {
        return writeLen;
    }

    public void setWriteLen(int writeLen) {
        this.writeLen = writeLen;
    }

    public int getZone() {
        return zone;
    }

    public void setZone(int zone) {
        this.zone = zone;
    }
}
