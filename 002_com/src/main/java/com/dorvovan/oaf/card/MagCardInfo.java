package com.dorvovan.oaf.card;

import com.dorvovan.oaf.datahub.device.paymentmedium.CheckCardBean;

/**
 * The reader's answer to a card check: card type, then the card number and tracks where the reply
 * holds them.
 */
public class MagCardInfo extends CheckCardBean {
    private transient byte[] cardBuffer = new byte[0];
    // Transient: Gson, which toJson fills the inherited fields with, rejects two fields named cardType.
    private transient int cardType;

    public MagCardInfo() {
    }

    public MagCardInfo(byte[] response) {
        cardBuffer = response;
        if (response.length > 0) {
            cardType = response[0] & 0xFF;
            if ((cardType != 0x01 && cardType != 0x21 && cardType != 0x04) || response.length >= 20) {
                toJson(response);
            }
        }
    }

    @Override
    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public byte[] getCardBuffer() {
        return cardBuffer;
    }
}
