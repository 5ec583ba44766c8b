// Stand-in for the outside NIO client's checked exception (com.adventnet.wms.nioclient.exception).
package com.adventnet.wms.nioclient.exception;

/**
 * Thrown when a write cannot be handed to the socket. Deliberately not an IOException.
 */
public class NIOException extends Exception {

    public NIOException(String message) {
        super(message);
    }

    public NIOException(Throwable cause) {
        super(cause);
    }
}
