package com.dorvovan.oaf.device;

/**
 * The reader's battery: voltage in mV and its charging state.
 */
public class BatteryInfo {
    private int mV;
    private int state;

    public BatteryInfo() {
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
