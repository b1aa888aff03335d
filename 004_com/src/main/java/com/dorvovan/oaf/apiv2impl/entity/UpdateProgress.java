package com.dorvovan.oaf.apiv2impl.entity;

/**
 * Progress of a file download or firmware update: percent done and state (0 ok, 1 failed).
 */
public class UpdateProgress {
    private double progress;

    private int state;

    public UpdateProgress() {
    }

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
