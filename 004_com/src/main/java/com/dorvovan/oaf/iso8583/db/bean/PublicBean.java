/*
 * Holds the values TradeDbHelper writes as the first publicTable row: the key indexes and key type
 * directly, and the shared channel, voucher, batch, merchant, terminal and operator values through
 * its DBBean.
 */
package com.dorvovan.oaf.iso8583.db.bean;

/**
 * 存储实体类
 */

public class PublicBean {
    /**
     * Matches the autoincrement pid column; the seed insert never reads it.
     */
    private int pid;
    private int mkIndex;
    private int pkIndex;
    private int keyType;
    private DBBean dbBean;


    public DBBean getDbBean() {
        return dbBean;
    }

    public void setDbBean(DBBean dbBean) {
        this.dbBean = dbBean;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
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
