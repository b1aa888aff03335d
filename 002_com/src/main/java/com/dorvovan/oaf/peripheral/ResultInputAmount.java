/*
 * Parses an amount-entry reply into a result byte and an amount string with two decimal places.
 */
package com.dorvovan.oaf.peripheral;

import com.dorvovan.common.ByteUtils;

import java.text.DecimalFormat;

public class ResultInputAmount extends com.dorvovan.oaf.datahub.device.pin.ResultInputAmount
{
    private byte result;
    private String amount = "-1";

    public ResultInputAmount(final byte[] data)
    {
        parseData(data);
    }

    private void parseData(final byte[] var)
    {
        // Byte 0 is the result and bytes 1 to 6 hold the amount, so at least seven bytes are
        // needed. A digit string of 1234 becomes 12.34, while a non-numeric string makes
        // Double.valueOf throw out of the constructor.
        result = var[0];
        byte[] amountBytes = new byte[6];
        System.arraycopy(var, 1, amountBytes, 0, 6);
        double a = Double.valueOf(ByteUtils.getBCDString(amountBytes, 0, 5)) * 0.01;

        DecimalFormat df = new DecimalFormat("0.00");//格式化
        this.amount = df.format(a);
    }

    public byte getResult()
    {
        return result;
    }

    public String getAmount() {
        return amount;
    }
}
