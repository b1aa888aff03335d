/*
 * Carries one TC table row: trade date, time and amount plus the TC data as text, with the shared
 * columns in a DBBean. Unlike the other rows, it has no message type or return code. tcid reads 0
 * and the references read null until set.
 */
package com.dorvovan.oaf.iso8583.db.bean;

/**
 * A row of the TC table. tcid is its autoincrement key, and dbBean supplies the shared columns.
 */
public class TcBean {
    private int tcid;
    private DBBean dbBean;
    private String tradeDate;
    private String tradeTime;
    private double tradeAmount;
    private String tcData;

    public TcBean() {
    }

    public int getTcid() {
        return tcid;
    }

    public void setTcid(int tcid) {
        this.tcid = tcid;
    }

    public DBBean getDbBean() {
        return dbBean;
    }

    public void setDbBean(DBBean dbBean) {
        this.dbBean = dbBean;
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

    public String getTcData() {
        return tcData;
    }

    /**
     * Stored as given, with no length or format check.
     */
    public void setTcData(String tcData) {
        this.tcData = tcData;
    }
}
