package com.dorvovan.oaf.card;

import java.util.Arrays;

/**
 * The reader's answer to an IC card power on: [state][ATR len][ATR][card type]. A failure may come
 * as the state byte alone; the parser reads three bytes, so a short reply is zero-padded for it.
 */
public class PowerOnICCardBean extends com.dorvovan.oaf.datahub.device.paymentmedium.PowerOnICCardBean {

    public PowerOnICCardBean(byte[] data) {
        if (data.length > 0) {
            toJson(Arrays.copyOf(data, Math.max(3, data.length)));
        }
    }
}
