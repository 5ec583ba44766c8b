// Stand-in for the outside NIO client's network data processor pool (com.adventnet.wms.nioclient.rtsp).
package com.adventnet.wms.nioclient.rtsp;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The pool the socket's reading and writing runs on (the executor of the HTTP client under each
 * WebSocketRequest).
 */
public final class NIONetDataProcessor {

    private static volatile ExecutorService pool = newPool(2);

    private NIONetDataProcessor() {
    }

    public static void initialize(int readers, int writers) {
        pool = newPool(readers + writers);
    }

    public static ExecutorService pool() {
        return pool;
    }

    private static ExecutorService newPool(int threads) {
        return Executors.newFixedThreadPool(threads, r -> {
            Thread thread = new Thread(r, "nioclient-net-data");
            thread.setDaemon(true);
            return thread;
        });
    }
}
