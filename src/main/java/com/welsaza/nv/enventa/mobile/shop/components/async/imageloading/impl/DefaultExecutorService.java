package com.welsaza.nv.enventa.mobile.shop.components.async.imageloading.impl;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A thread pool that runs at most corePoolSize jobs at once and queues the rest in submit order.
 * The queue has no bound, so the pool never grows past corePoolSize and maximumPoolSize only has
 * to be at least as large.
 */
public class DefaultExecutorService extends ThreadPoolExecutor {

    /**
     * Callers enable core thread timeout before they set their own keep-alive time, which needs a
     * time above zero, so the pool starts with this one.
     */
    private static final long DEFAULT_KEEP_ALIVE_SECONDS = 60;

    public DefaultExecutorService(int corePoolSize, int maximumPoolSize, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, DEFAULT_KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), threadFactory);
    }
}
