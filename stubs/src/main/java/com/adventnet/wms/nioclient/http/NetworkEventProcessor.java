// Stand-in for the outside NIO client's network event processor pool (com.adventnet.wms.nioclient.http).
package com.adventnet.wms.nioclient.http;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The scheduler for timed network events: pings, and the end of an unanswered close.
 */
public final class NetworkEventProcessor {

    private static volatile ScheduledExecutorService scheduler = newScheduler(1);

    private NetworkEventProcessor() {
    }

    public static void initialize(int threads) {
        scheduler = newScheduler(threads);
    }

    public static ScheduledExecutorService scheduler() {
        return scheduler;
    }

    private static ScheduledExecutorService newScheduler(int threads) {
        return Executors.newScheduledThreadPool(threads, r -> {
            Thread thread = new Thread(r, "nioclient-network-event");
            thread.setDaemon(true);
            return thread;
        });
    }
}
