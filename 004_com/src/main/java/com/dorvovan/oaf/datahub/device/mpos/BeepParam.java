/*
 * Immutable buzzer settings: how many beeps, a frequency, a duration and a gap, all plain ints
 * fixed at construction.
 */
package com.dorvovan.oaf.datahub.device.mpos;

public class BeepParam {
    private int buzzerCount;
    private int buzzerFre;
    private int buzzerTime;
    private int buzzerGap;

    /**
     * No range check is made, so zero or negative counts and times are stored as passed.
     */
    public BeepParam(int buzzerCount, int buzzerFre, int buzzerTime, int buzzerGap) {
        this.buzzerCount = buzzerCount;
        this.buzzerFre = buzzerFre;
        this.buzzerTime = buzzerTime;
        this.buzzerGap = buzzerGap;
    }

    public int getBuzzerCount() {
        return buzzerCount;
    }

    public int getBuzzerFre() {
        return buzzerFre;
    }

    public int getBuzzerTime() {
        return buzzerTime;
    }

    public int getBuzzerGap() {
        return buzzerGap;
    }
}
