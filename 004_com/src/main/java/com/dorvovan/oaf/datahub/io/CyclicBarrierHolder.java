/*
 * Eagerly created singleton that shares one two-party CyclicBarrier. Each await blocks until a
 * second thread also awaits, and then the barrier resets for reuse.
 */
package com.dorvovan.oaf.datahub.io;

import java.util.concurrent.CyclicBarrier;

public class CyclicBarrierHolder {
    private CyclicBarrier barrier = new CyclicBarrier(2);

    private static CyclicBarrierHolder INSTANCE = new CyclicBarrierHolder();

    public static CyclicBarrierHolder getInstance() {
        return INSTANCE;
    }

    private CyclicBarrierHolder() {
    }

    public CyclicBarrier getBarrier() {
        return barrier;
    }
}
