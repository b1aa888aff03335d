/*
 * Carries one reversal table row: the same trade fields as a main tag row plus the request and
 * response packets as text, with the shared columns in a DBBean. It is plain storage and validates
 * nothing. getDbBean returns null until set, and rid reads 0 until set.
 */
package com.dorvovan.oaf.iso8583.db.bean;

/**
 * A row of the reversal table. rid is its autoincrement key, and dbBean supplies the shared columns.
 */
public class ReversalBean {
    private int rid;
    private DBBean dbBean;
    private String messageType;
    private String tradeDate;
    private String tradeTime;
    private double tradeAmount;
    private String returnCode;
    private String requestPacket;
    private String responsePacket;

    public ReversalBean() {
    }

    public int getRid() {
        return rid;
    }

    public void setRid(int rid) {
        this.rid = rid;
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
     * The amount is a double, so decimal amounts are held only approximately.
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

    public String getRequestPacket() {
        return requestPacket;
    }

    /**
     * Stores the packet text exactly as given; this bean fixes no encoding or length for it.
     */
    public void setRequestPacket(String requestPacket) {
        this.requestPacket = requestPacket;
    }

    public String getResponsePacket() {
        return responsePacket;
    }

    public void setResponsePacket(String responsePacket) {
        this.responsePacket = responsePacket;
    }
}
