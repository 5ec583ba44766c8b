/*
 * Picks the process-wide product instance and configuration once, when the class loads.
 */
package com.calvodex.appgateway.server.admin;

import com.calvodex.appgateway.server.components.config.OnPremiseConfig;
import com.calvodex.appgateway.server.components.product.AppGatewayProductInstanceImpl;
import com.calvodex.appgateway.server.resources.interfaces.AGConfig;
import com.calvodex.appgateway.server.resources.interfaces.AppGatewayProductInstance;
import com.calvodex.appgateway.shared.utils.AgServiceClassLoader;

/**
 * The implementations in use: the first one registered for ServiceLoader, else the on-premise
 * defaults.
 */
public class AgModules {

	/**
	 * Java evaluates arguments first, so the default instance is built even when a registered
	 * implementation wins.
	 */
	public static final AppGatewayProductInstance PRODUCT_INSTANCE = AgServiceClassLoader.loadFirst(AppGatewayProductInstance.class, new AppGatewayProductInstanceImpl());

	/**
	 * Being static final, the choice is fixed for the life of the process.
	 */
	public static final AGConfig CONFIG = AgServiceClassLoader.loadFirst(AGConfig.class, new OnPremiseConfig());
}
