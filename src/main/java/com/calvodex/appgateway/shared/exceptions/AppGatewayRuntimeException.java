package com.calvodex.appgateway.shared.exceptions;

/**
 * Unchecked failure of the gateway at run time.
 */
public class AppGatewayRuntimeException extends RuntimeException {

    public AppGatewayRuntimeException(Throwable cause) {
        super(cause);
    }

    public AppGatewayRuntimeException(String message) {
        super(message);
    }
}
