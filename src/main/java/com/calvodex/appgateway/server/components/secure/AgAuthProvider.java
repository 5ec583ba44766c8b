/*
 * Hands out one shared auth handler, a CloudAuthHandler built at class load; getInstance always
 * returns it.
 */
package com.calvodex.appgateway.server.components.secure;

import com.calvodex.appgateway.server.resources.interfaces.auth.AppGatewayServerAuthHandler;

public class AgAuthProvider {

    private static final AppGatewayServerAuthHandler INSTANCE = new CloudAuthHandler();

    public static AppGatewayServerAuthHandler getInstance() {
        return INSTANCE;
    }
}
