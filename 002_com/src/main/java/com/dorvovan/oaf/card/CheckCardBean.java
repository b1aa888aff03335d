package com.dorvovan.oaf.card;

/**
 * The card-check result handed to CallBackCardInterface.onReceiveCheckCard: the card number and
 * tracks parsed from the reader's reply that MagCardInfo holds.
 */
public class CheckCardBean extends com.dorvovan.oaf.datahub.device.paymentmedium.CheckCardBean {

    public CheckCardBean(MagCardInfo magCardInfo) {
        byte[] buffer = magCardInfo.getCardBuffer();
        int type = buffer.length > 0 ? buffer[0] & 0xFF : -1;
        if (buffer.length > 0 && ((type != 0x01 && type != 0x21 && type != 0x04) || buffer.length >= 20)) {
            toJson(buffer);
        }
    }
}
