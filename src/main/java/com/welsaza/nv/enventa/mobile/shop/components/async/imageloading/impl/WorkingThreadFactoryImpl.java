package com.welsaza.nv.enventa.mobile.shop.components.async.imageloading.impl;

import com.welsaza.nv.enventa.mobile.shop.components.async.imageloading.WorkingThread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon {@link WorkingThread}s named after the prefix and a running number, for example
 * "WebImageLoader-1".
 */
public class WorkingThreadFactoryImpl implements ThreadFactory {

    private final String mNamePrefix;
    private final AtomicInteger mCount = new AtomicInteger();

    public WorkingThreadFactoryImpl(String namePrefix) {
        mNamePrefix = namePrefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        final Thread thread = new WorkingThread(runnable, mNamePrefix + "-" + mCount.incrementAndGet());
        // Daemon threads never keep the process alive.
        thread.setDaemon(true);
        return thread;
    }
}
