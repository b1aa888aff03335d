package com.dorvovan.oaf.apiv3.device.pinpad.db.bean;

/**
 * One row of table mkey: a logical master key index, the real slot of the master key and of its
 * four work keys (TAK, TPK, TDK, TEK), and whether it is a TMS key (key area 1).
 */
public class KeyBean {
    private int mKeyIndex;
    private int mKeyRealIndex;
    private int takRealIndex;
    private int tpkRealIndex;
    private int tdkRealIndex;
    private int tekRealIndex;
    private int isTmsKey;

    public KeyBean() {
    }

    public KeyBean(int mKeyIndex, int mKeyRealIndex, int isTmsKey) {
        this.mKeyIndex = mKeyIndex;
        this.mKeyRealIndex = mKeyRealIndex;
        this.isTmsKey = isTmsKey;
    }

    public int getmKeyIndex() {
        return mKeyIndex;
    }

    public void setmKeyIndex(int mKeyIndex) {
        this.mKeyIndex = mKeyIndex;
    }

    public int getmKeyRealIndex() {
        return mKeyRealIndex;
    }

    public void setmKeyRealIndex(int mKeyRealIndex) {
        this.mKeyRealIndex = mKeyRealIndex;
    }

    public int getTakRealIndex() {
        return takRealIndex;
    }

    public void setTakRealIndex(int takRealIndex) {
        this.takRealIndex = takRealIndex;
    }

    public int getTpkRealIndex() {
        return tpkRealIndex;
    }

    public void setTpkRealIndex(int tpkRealIndex) {
        this.tpkRealIndex = tpkRealIndex;
    }

    public int getTdkRealIndex() {
        return tdkRealIndex;
    }

    public void setTdkRealIndex(int tdkRealIndex) {
        this.tdkRealIndex = tdkRealIndex;
    }

    public int getTekRealIndex() {
        return tekRealIndex;
    }

    public void setTekRealIndex(int tekRealIndex) {
        this.tekRealIndex = tekRealIndex;
    }

    public int getIsTmsKey() {
        return isTmsKey;
    }

    public void setIsTmsKey(int isTmsKey) {
        this.isTmsKey = isTmsKey;
    }
}
