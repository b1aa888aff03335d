/*
 * Mutable progress report of the type IProcessEntity.updateProgress takes. Both fields read 0
 * until set, and progress is a double, so fractional percents are kept.
 */
package com.dorvovan.oaf.api.terminal;

/**
 * 升级进度: state and progress in percent.
 */
public class UpdateProgressEntity {
    private int state;
    private double progress;

    public UpdateProgressEntity() {
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }
}
