package com.calvodex.appgateway.shared.interfaces;

/**
 * Version of the gateway component, sent to the remote server when connecting.
 */
public interface AppGatewayVersioning {

    Double getVersion();

    String productName();
}
