/*
 * Wraps a cause or carries a message; because it is unchecked, callers need no throws clause.
 */
package com.calvodex.appgateway.shared.exceptions;

/**
 * Unchecked failure inside a task worker.
 */
public class AppGatewayWorkerException extends RuntimeException {

    public AppGatewayWorkerException(Throwable cause) {
        super(cause);
    }

    public AppGatewayWorkerException(String message) {
        super(message);
    }
}
