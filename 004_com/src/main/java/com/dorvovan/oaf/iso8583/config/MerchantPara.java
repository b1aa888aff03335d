/*
 * Keeps merchant, terminal and operator identity and the login flag in static fields shared across
 * the process, and hands out six-digit trade and batch numbers.
 */
package com.dorvovan.oaf.iso8583.config;

public class MerchantPara {
    public static boolean isLogin = false;
    public String subAppName;
    public String merchantChName; // 中文收据打印商户名称
    public String merchantEnName; // 英文文收据打印商户名称
    public static String merchantNo;
    public static String terminalNo;
    public static String operatorNo;

    /**
     * 业务流水号
     */
    private static int tradeNo = 1;
    private static int batchNo = 1;

    /**
     * 获取业务流水号
     */
    public static String getTradeNo() {
        // Wraps after 999999 so the result never exceeds six digits: a call with tradeNo 999999
        // returns "999999" and leaves 1000000, which the next call resets so it returns "000001".
        if (tradeNo > 999999) {
            tradeNo = 1;
        }

        String curTraceNoStr = String.format("%06d", tradeNo);

        tradeNo++;

        return curTraceNoStr;
    }

    /**
     * 获取批次号
     */
    public static String getBatchNo() {
        if (batchNo > 999999) {
            batchNo = 1;
        }

        // Unlike getTradeNo this does not advance the counter, so repeated calls keep returning
        // the same value.
        String curBatchNoStr = String.format("%06d", batchNo);

        return curBatchNoStr;
    }
}
