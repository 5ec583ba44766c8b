package com.calvodex.appgateway.shared.utils;

import com.calvodex.appgateway.server.admin.versioning.AgVersioningImpl;
import com.calvodex.appgateway.shared.interfaces.AppGatewayVersioning;

/**
 * The versioning in use: a registered implementation, else the on-premise one.
 */
public class AppGatewayVersioningCheck {

    public static final AppGatewayVersioning VERSIONING_IMPL =
            AgServiceClassLoader.loadFirst(AppGatewayVersioning.class, new AgVersioningImpl());
}
