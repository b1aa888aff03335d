/*
 * Lazily created singleton that gives each IoChannel its own list of five single-thread executors,
 * picked by slot index. It also keeps a global array of futures that cancelAll can interrupt.
 * Because each slot runs one thread, tasks submitted to the same channel and slot run one at a
 * time in submission order.
 */
package com.dorvovan.oaf.datahub.io;

import com.dorvovan.oaf.datahub.util.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

public class ExecutorFactory {
    /**
     * These constants are public and non-final, so code anywhere can change them at runtime.
     * getExecutor always builds exactly five executors whatever POOL_SIZE holds.
     */
    public static int SLOT_0 = 0;
    public static int SLOT_1 = 1;
    public static int SLOT_2 = 2;
    public static int SLOT_3 = 3;
    public static int SLOT_4 = 4;
    public static int POOL_SIZE = 5;
    public static int MAX_POOL_SIZE = 5;
    public static int SLOT_COUNT = 6;
    public static int FUTURE_SLOTS = 7;
    private HashMap<IoChannel, ArrayList<ThreadPoolExecutor>> executorsByChannel = new HashMap<>();
    /**
     * A single array shared across all channels, so setFuture for the same slot on another channel
     * overwrites the earlier future.
     */
    private Future[] futures = new Future[FUTURE_SLOTS];

    private ExecutorFactory() {
    }

    private static ExecutorFactory instance;

    public synchronized static ExecutorFactory getInstance() {
        if (null == instance) {
            instance = new ExecutorFactory();
        }

        return instance;
    }

    /**
     * Valid slots are 0 to 4. Any other value throws IndexOutOfBoundsException from pool.get.
     * Channels are told apart with their equals and hashCode.
     */
    public synchronized ThreadPoolExecutor getExecutor(final IoChannel ioChannel, int slot) {
        ArrayList<ThreadPoolExecutor> pool = executorsByChannel.get(ioChannel);

        if (null == pool) {
            pool = new ArrayList<>(POOL_SIZE);
            pool.add((ThreadPoolExecutor) Executors.newFixedThreadPool(1));
            pool.add((ThreadPoolExecutor) Executors.newFixedThreadPool(1));
            pool.add((ThreadPoolExecutor) Executors.newFixedThreadPool(1));
            pool.add((ThreadPoolExecutor) Executors.newFixedThreadPool(1));
            pool.add((ThreadPoolExecutor) Executors.newFixedThreadPool(1));
            executorsByChannel.put(ioChannel, pool);
        }

        return pool.get(slot);
    }

    public synchronized void setFuture(int slot, Future future) {
        // The slot must be below FUTURE_SLOTS (7), or an ArrayIndexOutOfBoundsException is thrown.
        futures[slot] = future;
    }

    public synchronized void cancelAll() {
        for (Future future : futures) {
            if (null != future) {
                // cancel(true) interrupts running tasks. Entries are never cleared, so later calls
                // cancel the same futures again.
                future.cancel(true);
            }

        }

        int i = 0;
        for (Future future : futures) {
            if (null != future) {
                // i counts only non-null futures, so the logged index is not the slot number when
                // gaps exist.
                AppLogger.e("ExecutorFactory", i++ + "isCancelled:" + future.isCancelled() + " isDone:" + future.isDone());
            }

        }
    }
}
