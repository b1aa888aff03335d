/*
 * Carries merchant number, terminal ID and merchant name, either set directly or decoded from a
 * response buffer. In a buffer, bytes 0-14 are the merchant number, 15-22 the terminal ID, 23-24 a
 * length read by bcdByteArray2Int, and the name follows. Each part is read only when the buffer is
 * long enough, so a short buffer leaves the later fields null.
 */
package com.dorvovan.oaf.api.terminal;

import com.dorvovan.common.ByteUtils;

/**
 * @Description
 * 终端交易信息接口异步回调结果定义方式
 */
public class TerminalTradeEntity {
    /**
     * 商户号(15字节)
     */
    private String merchantNum;
    /**
     * 终端ID (8字节)
     */
    private String terminalId;
    /**
     * 商户名称 (2字节长度+变长信息)
     */
    private String merchantName;

    /**
     * Leaves every field null until the setters fill them.
     */
    public TerminalTradeEntity() {

    }

    public TerminalTradeEntity(byte[] data) {
        if(null == data || data.length == 0) {
            return;
        }

        byte[] bb15 = new byte[15];
        byte[] bb8 = new byte[8];
        int index = 0;
        // A 20-byte buffer sets only merchantNum; terminalId needs 23 bytes.
        if(data.length >= 15) {
            System.arraycopy(data, index, bb15, 0, bb15.length);
            // This String constructor uses the platform default charset.
            merchantNum = new String(bb15);
            index += bb15.length;
        }
        if(data.length >= 23) {
            System.arraycopy(data, index, bb8, 0, bb8.length);
            terminalId =new String(bb8);
            index += bb8.length;
        }
        // The outer guard covers only the length prefix at 23-24. The name itself needs 25 plus its
        // length in bytes; for example, a length of 10 needs 35 bytes.
        if(data.length >= 25) {
            byte[] bb2 = new byte[ByteUtils.bcdByteArray2Int(data[index], data[index+1])];
            index += 2;
            // Counts the bytes left after the prefix; if there are fewer than the length,
            // merchantName stays null rather than being filled in part.
            if(data.length - index >= bb2.length) {
                System.arraycopy(data, index, bb2, 0, bb2.length);
                merchantName =new String(bb2);
            }
        }
    }

    public TerminalTradeEntity(String merchantNum, String terminalId, String merchantName) {
        this.merchantNum = merchantNum;
        this.terminalId = terminalId;
        this.merchantName = merchantName;
    }

    public String getMerchantNum() {
        return merchantNum;
    }

    public void setMerchantNum(String merchantNum) {
        this.merchantNum = merchantNum;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }
}
