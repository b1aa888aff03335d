/*
 * Parses the pin pad amount-entry reply. The first byte is kept as the result code and the next
 * six bytes hold the amount in BCD. The digits are scaled by the decimal count from the shared
 * ConnSession singleton and formatted with that many decimal places.
 */
package com.dorvovan.oaf.api.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;

import java.text.DecimalFormat;

import org.fenvivio.ConnSession;

/**
 * @Description: 输入交易金额（金额正常或取消）
 */
public class InputAmountEntity {

    private byte result;
    private String amount = "-1";

    public InputAmountEntity(byte[] dataResult) {
        parseAmount(dataResult);
    }

    /**
     * 解析交易金额（BCD格式）
     *
     * @param dataResult
     */
    private void parseAmount(byte[] dataResult) {
        // The reply must hold at least 7 bytes: one result byte followed by six amount bytes.
        result = dataResult[0];
        double coefficient = 0.0;
        DecimalFormat df = null;

        //交易金额，BCD格式
        byte[] amountTemp = new byte[6];
        System.arraycopy(dataResult, 1, amountTemp, 0, amountTemp.length);
        String amountValue = ByteUtils.getBCDString(amountTemp, 0, 5);
        //按小数位数换算金额并设定显示格式
        int decimal = ConnSession.getInstance().getDecimal();
        LogUtils.debug("decimal:{}", decimal);
        // Worked case: if the digits read are 12345 and the decimal count is 2, then 0.01 × 12345
        // is formatted with "0.00" as 123.45.
        switch (decimal) {
            case 0:
                coefficient = 1 * Double.valueOf(amountValue);
                df = new DecimalFormat("0");
                break;
            case 1:
                coefficient = 0.1 * Double.valueOf(amountValue);
                df = new DecimalFormat("0.0");
                break;
            case 2:
                coefficient = 0.01 * Double.valueOf(amountValue);
                df = new DecimalFormat("0.00");
                break;
            case 3:
                coefficient = 0.001 * Double.valueOf(amountValue);
                df = new DecimalFormat("0.000");
                break;
            // The decimal count must be 0 to 3; any other value leaves df null, and the format
            // call then throws NullPointerException.
            default:
                break;
        }
        amount = df.format(coefficient);
    }

    public byte getResult() {
        return result;
    }

    public String getAmount() {
        return amount;
    }
}
