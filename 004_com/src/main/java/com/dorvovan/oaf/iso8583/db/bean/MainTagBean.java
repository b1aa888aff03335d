/*
 * Carries one main tag table row between code and database: the message type, trade date, time,
 * amount and return code, with the shared columns in a separate DBBean. Nothing is checked or
 * converted. getDbBean returns null until setDbBean is called, and mtid stays 0 until set.
 */
package com.dorvovan.oaf.iso8583.db.bean;

/**
 * A row of the main tag table. mtid is its autoincrement key, and dbBean supplies the shared columns.
 */
public class MainTagBean {
    private int mtid;
    private DBBean dbBean;
    private String messageType;
    private String tradeDate;
    private String tradeTime;
    private double tradeAmount;
    private String returnCode;

    public MainTagBean() {
    }

    public int getMtid() {
        return mtid;
    }

    public void setMtid(int mtid) {
        this.mtid = mtid;
    }

    public DBBean getDbBean() {
        return dbBean;
    }

    public void setDbBean(DBBean dbBean) {
        this.dbBean = dbBean;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getTradeDate() {
        return tradeDate;
    }

    public void setTradeDate(String tradeDate) {
        this.tradeDate = tradeDate;
    }

    public String getTradeTime() {
        return tradeTime;
    }

    public void setTradeTime(String tradeTime) {
        this.tradeTime = tradeTime;
    }

    public double getTradeAmount() {
        return tradeAmount;
    }

    /**
     * The amount is a double, so a decimal amount such as 0.10 is held only approximately.
     */
    public void setTradeAmount(double tradeAmount) {
        this.tradeAmount = tradeAmount;
    }

    public String getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(String returnCode) {
        this.returnCode = returnCode;
    }
}
