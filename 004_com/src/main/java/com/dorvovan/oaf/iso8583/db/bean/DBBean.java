/*
 * Holds the columns that the trade, reversal, main tag and TC rows share. Each of those beans
 * keeps one of these as its dbBean instead of repeating the fields. It is plain storage with no
 * checks: the three numbers read 0 and the three strings read null until their setters are called.
 */
package com.dorvovan.oaf.iso8583.db.bean;

/**
 * The shared columns of the trade tables: channel, voucher and batch numbers, merchant, terminal and operator.
 */
public class DBBean {
    private int channelNo;
    private int voucherNo;
    private int batchNo;
    private String merchantNo;
    private String terminalNo;
    private String operatorNo;

    public DBBean() {
    }

    public int getChannelNo() {
        return channelNo;
    }

    public void setChannelNo(int channelNo) {
        this.channelNo = channelNo;
    }

    public int getVoucherNo() {
        return voucherNo;
    }

    public void setVoucherNo(int voucherNo) {
        this.voucherNo = voucherNo;
    }

    public int getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(int batchNo) {
        this.batchNo = batchNo;
    }

    public String getMerchantNo() {
        return merchantNo;
    }

    public void setMerchantNo(String merchantNo) {
        this.merchantNo = merchantNo;
    }

    public String getTerminalNo() {
        return terminalNo;
    }

    public void setTerminalNo(String terminalNo) {
        this.terminalNo = terminalNo;
    }

    public String getOperatorNo() {
        return operatorNo;
    }

    public void setOperatorNo(String operatorNo) {
        this.operatorNo = operatorNo;
    }
}
