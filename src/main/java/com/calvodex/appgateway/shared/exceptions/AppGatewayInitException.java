package com.calvodex.appgateway.shared.exceptions;

/**
 * Unchecked failure while setting up a gateway component.
 */
public class AppGatewayInitException extends RuntimeException {

    public AppGatewayInitException(Throwable cause) {
        super(cause);
    }

    public AppGatewayInitException(String message) {
        super(message);
    }
}
