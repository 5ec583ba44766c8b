/*
 * Creates unstarted threads that share one name prefix and a counter; each factory instance counts
 * from 1 on its own, and the AtomicInteger keeps the numbers distinct when threads are requested
 * concurrently.
 */
package com.calvodex.appgateway.shared.utils.threads;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names its threads "name-1", "name-2", ...
 */
public class AppGatewayThreadFactory implements ThreadFactory {

    private final String name;
    private final AtomicInteger count = new AtomicInteger();

    private AppGatewayThreadFactory(String name) {
        this.name = name;
    }

    public static AppGatewayThreadFactory getInstance(String name) {
        return new AppGatewayThreadFactory(name);
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, name + "-" + count.incrementAndGet());
    }
}
