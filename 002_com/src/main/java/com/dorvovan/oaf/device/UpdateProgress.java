/*
 * Mutable holder for a fractional progress value and an integer state, set and read through plain
 * accessors.
 */
package com.dorvovan.oaf.device;

public class UpdateProgress extends com.dorvovan.oaf.apiv2impl.entity.UpdateProgress {
    private double progress;
    private int state;

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
