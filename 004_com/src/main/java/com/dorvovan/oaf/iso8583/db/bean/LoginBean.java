/*
 * Carries one row of loginTable in memory. Its own fields mirror lid, mkIndex, pkIndex, keyType,
 * messageType, requestPacket, responsePacket and loginDate. The channel, voucher, batch, merchant,
 * terminal and operator columns match what a DBBean supplies, as TradeDbHelper reads from one for
 * publicTable.
 */
package com.dorvovan.oaf.iso8583.db.bean;

public class LoginBean {
    private int lid;
    private int mkIndex;
    private int pkIndex;
    private int keyType;
    private String messageType;
    /**
     * loginTable declares these text columns NOT NULL, whereas the String fields here start as
     * null until their setters are called.
     */
    private String requestPacket;
    private String responsePacket;
    private String loginDate;
    private DBBean dbBean;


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

    public String getRequestPacket() {
        return requestPacket;
    }

    public void setRequestPacket(String requestPacket) {
        this.requestPacket = requestPacket;
    }

    public String getResponsePacket() {
        return responsePacket;
    }

    public void setResponsePacket(String responsePacket) {
        this.responsePacket = responsePacket;
    }

    public String getLoginDate() {
        return loginDate;
    }

    public void setLoginDate(String loginDate) {
        this.loginDate = loginDate;
    }

    public int getLid() {
        return lid;
    }

    public void setLid(int lid) {
        this.lid = lid;
    }

    public int getMkIndex() {
        return mkIndex;
    }

    public void setMkIndex(int mkIndex) {
        this.mkIndex = mkIndex;
    }

    public int getPkIndex() {
        return pkIndex;
    }

    public void setPkIndex(int pkIndex) {
        this.pkIndex = pkIndex;
    }

    public int getKeyType() {
        return keyType;
    }

    public void setKeyType(int keyType) {
        this.keyType = keyType;
    }
}
