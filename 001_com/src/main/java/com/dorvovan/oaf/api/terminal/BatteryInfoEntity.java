/*
 * Mutable holder for a battery reading. It is built empty and filled through setters, so both
 * fields read 0 until set.
 */
package com.dorvovan.oaf.api.terminal;

/**
 * 电池信息: voltage in mV and a state (0 = ok).
 */
public class BatteryInfoEntity {
    private int mV;
    private int state;

    public BatteryInfoEntity() {
    }

    public int getmV() {
        return mV;
    }

    public void setmV(int mV) {
        this.mV = mV;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
