package com.calvodex.appgateway.server.components.core.engine;

/**
 * Thrown by a worker to end itself: the pool drops a worker whose run throws.
 */
class DestroyWorker extends RuntimeException {

    DestroyWorker(String message) {
        super(message);
    }

    DestroyWorker(Throwable cause) {
        super(cause);
    }
}
