package com.dorvovan.oaf.card;

/**
 * The reader's answer to an IC card power on: [state][ATR len][ATR][card type].
 */
public class PowerOnICCardBean extends com.dorvovan.oaf.datahub.device.paymentmedium.PowerOnICCardBean {

    public PowerOnICCardBean(byte[] data) {
        if (data.length >= 3) {
            toJson(data);
        }
    }
}
