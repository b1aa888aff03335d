package com.dorvovan.oaf.card;

/**
 * The reader's MAC reply: [state][MAC len BCD 1][MAC][text len BCD 2][text].
 */
public class ResultCalculationMAC extends com.dorvovan.oaf.datahub.device.mpos.ResultCalculationMAC {

    public ResultCalculationMAC(byte[] data) {
        super(null);
        if (data.length > 0) {
            check(data);
        }
    }
}
