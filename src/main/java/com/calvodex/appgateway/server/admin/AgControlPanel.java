/*
 * Holds the static routine that shuts the whole gateway down.
 */
package com.calvodex.appgateway.server.admin;

import com.calvodex.appgateway.server.components.core.engine.AgTaskEngine;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;

public class AgControlPanel {

	private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(AgControlPanel.class.getName());

	/**
	 * Stops the task engine and ends the process.
	 */
	public static void shutDownServer() {
		LOGGER.info("Shutting down the application gateway.");
		// The engine is stopped first because System.exit does not return.
		AgTaskEngine.stopEngine();
		System.exit(0);
	}
}
