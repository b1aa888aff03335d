package com.dorvovan.oaf.smartpos.apiv3.db.bean;

/**
 * A plain work key record: its logical index and the real slot it was written to.
 */
public class WorkKeyBean {
    private final int index;
    private final int realIndex;

    public WorkKeyBean(int index, int realIndex) {
        this.index = index;
        this.realIndex = realIndex;
    }

    public int getIndex() {
        return index;
    }

    public int getRealIndex() {
        return realIndex;
    }
}
