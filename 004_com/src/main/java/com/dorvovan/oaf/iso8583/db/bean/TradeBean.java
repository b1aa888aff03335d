/*
 * Carries one trade table row: message type, date, time, amount, return code, request and response
 * packets, and four int state flags, with the shared columns in a DBBean. All values pass through
 * unchanged; ints read 0 and references read null until set. The state flags are independent
 * fields, so nothing here keeps them consistent with each other. For example, a row can hold a
 * revoke state and a reversal state at once.
 */
package com.dorvovan.oaf.iso8583.db.bean;

/**
 * A row of the trade table. tid is its autoincrement key, and dbBean supplies the shared columns.
 */
public class TradeBean {
    private int tid;
    private DBBean dbBean;
    private String messageType;
    private String tradeDate;
    private String tradeTime;
    private double tradeAmount;
    private String returnCode;
    private String requestPacket;
    private String responsePacket;
    private int printState;
    private int successState;
    private int revokeState;
    private int reversalState;

    public TradeBean() {
    }

    public int getTid() {
        return tid;
    }

    public void setTid(int tid) {
        this.tid = tid;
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
     * The whole request packet text is kept in the row as given, with no size limit checked here.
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

    public int getPrintState() {
        return printState;
    }

    /**
     * Stores any int; this bean gives no meaning to particular values and does not restrict their
     * range.
     */
    public void setPrintState(int printState) {
        this.printState = printState;
    }

    public int getSuccessState() {
        return successState;
    }

    public void setSuccessState(int successState) {
        this.successState = successState;
    }

    public int getRevokeState() {
        return revokeState;
    }

    public void setRevokeState(int revokeState) {
        this.revokeState = revokeState;
    }

    public int getReversalState() {
        return reversalState;
    }

    /**
     * Set independently of successState and revokeState, so a caller that changes one flag must
     * update any dependent flag itself.
     */
    public void setReversalState(int reversalState) {
        this.reversalState = reversalState;
    }
}
