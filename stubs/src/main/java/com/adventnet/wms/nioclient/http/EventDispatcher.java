// Stand-in for the outside NIO client's event dispatcher pool (com.adventnet.wms.nioclient.http).
package com.adventnet.wms.nioclient.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The pool that listener callbacks run on, away from the socket's reading threads.
 */
public final class EventDispatcher {

    private static volatile ExecutorService pool = newPool(1);

    private EventDispatcher() {
    }

    public static void initialize(int threads) {
        pool = newPool(threads);
    }

    public static ExecutorService pool() {
        return pool;
    }

    private static ExecutorService newPool(int threads) {
        return Executors.newFixedThreadPool(threads, r -> {
            Thread thread = new Thread(r, "nioclient-event-dispatcher");
            thread.setDaemon(true);
            return thread;
        });
    }
}
