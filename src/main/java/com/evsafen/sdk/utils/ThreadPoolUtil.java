package com.evsafen.sdk.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One process-wide background thread, so the tasks handed to it run one after another in order.
 */
public class ThreadPoolUtil {
    private static final ExecutorService sSingleThreadPool = Executors.newSingleThreadExecutor();

    /**
     * Tasks share the one thread, so a task that blocks delays every task queued after it.
     */
    public static ExecutorService getSingleThreadPool() {
        return sSingleThreadPool;
    }
}
