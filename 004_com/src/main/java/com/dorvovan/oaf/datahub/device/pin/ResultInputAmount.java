/*
 * Decodes the amount-entry reply: byte 0 is the result code, and the next six bytes carry BCD
 * digits read as cents, so digits 1234 give "12.34". toJson then serializes result and amount with
 * Gson.
 */
package com.dorvovan.oaf.datahub.device.pin;

import com.google.gson.Gson;
import com.dorvovan.oaf.datahub.io.message.JsonConvertible;
import com.dorvovan.oaf.datahub.util.ByteUtils;

import java.text.DecimalFormat;

public class ResultInputAmount implements JsonConvertible {

    private byte result;
    private String amount = "-1";

    /**
     * data needs at least 7 bytes, otherwise arraycopy throws; amount keeps "-1" until a decode
     * succeeds.
     */
    private void init(byte[] data) {
        int index = 0;

        result  = data[index++];

        byte[] xx = new byte[6];
        System.arraycopy(data,index,xx, 0,6);

        double gg = Double.valueOf(ByteUtils.getBCDString(xx, 0, 5)) * 0.01;
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        amount = decimalFormat.format(gg);
    }

    @Override
    public String toJson(byte[] data) {
        init(data);
        return new Gson().toJson(this);
    }

    public byte getResult() {
        return result;
    }

    public String getAmount() {
        return amount;
    }
}
