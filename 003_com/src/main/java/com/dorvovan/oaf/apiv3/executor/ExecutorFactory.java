package com.dorvovan.oaf.apiv3.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One process-wide thread pool for the SDK's background work. Its threads are daemons, so they
 * never keep the process alive.
 */
public class ExecutorFactory {

    private static ExecutorFactory instance;

    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "sdk-executor");
            t.setDaemon(true);
            return t;
        }
    });

    private ExecutorFactory() {
    }

    public static synchronized ExecutorFactory getInstance() {
        if (instance == null) {
            instance = new ExecutorFactory();
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
