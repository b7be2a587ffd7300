package com.yh.dunno.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's shared executors. Background tasks may wait on other background tasks' futures, so
 * that pool grows as needed instead of queueing.
 */
public class DefaultExecutorSupplier {

    private static final DefaultExecutorSupplier instance = new DefaultExecutorSupplier();

    private final ExecutorService backgroundTasks = Executors.newCachedThreadPool();
    private final ExecutorService lightWeightBackgroundTasks =
            Executors.newFixedThreadPool(2 * Runtime.getRuntime().availableProcessors());

    public static DefaultExecutorSupplier getInstance() {
        return instance;
    }

    public ExecutorService forBackgroundTasks() {
        return backgroundTasks;
    }

    public ExecutorService forLightWeightBackgroundTasks() {
        return lightWeightBackgroundTasks;
    }
}
