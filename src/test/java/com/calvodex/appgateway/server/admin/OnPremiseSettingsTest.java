/*
 * Checks that on-premise settings with one primary and two secondaries can be read back, and that
 * switching the active server changes the HTTP URL. The static block only gives the class its own
 * temp home and leaves the class loader unchanged. The test asserts that AgModules.CONFIG is an
 * OnPremiseConfig. It writes the parsed settings through AppGatewayStarter and reads each host and
 * port back through CommandServerDetails.
 */
package com.calvodex.appgateway.server.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.appgateway.server.components.config.OnPremiseConfig;
import com.calvodex.appgateway.server.resources.dto.ServerDetails;
import com.calvodex.appgateway.shared.dataobjects.AGServerDetails;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Settings written by OnPremiseConfig (a primary and two secondaries) read back by
 * CommandServerDetails.
 */
class OnPremiseSettingsTest {

	static {
		// a gateway home of its own
		StandInGateway.HOME.toFile();
	}

	@Test
	void readsPrimaryAndSecondariesBack() throws Exception {
		// Secondaries are comma-separated and matched by position: the first HTTP URL pairs with
		// the first WSS URL, and so on.
		AGServerDetails details = AGServerDetails.parseConfigurationString(new JSONObject()
				.put("remotePrimaryHostHttpUrl", "primary.localhost:9443")
				.put("remotePrimaryHostWssUrl", "wss.primary.localhost:9444")
				.put("remoteSecondaryHostHttpUrls", "backup1.localhost:9543,backup2.localhost:9643")
				.put("remoteSecondaryHostWssUrls", "backup1.localhost:9544,wss.backup2.localhost:9644")
				.put("httpPath", "appgateway").put("wssPath", "wsconnect")
				.toString());
		// Without the conf/cloud loader that CloudSettingsTest installs, CONFIG must resolve to
		// the on-premise class.
		assertTrue(AgModules.CONFIG instanceof OnPremiseConfig);
		AppGatewayStarter.writeSettings(details);

		ServerDetails primary = CommandServerDetails.getRemoteServerDetails();
		assertEquals("primary.localhost", primary.hostname());
		assertEquals(9443, primary.getHttpPort());
		assertEquals("wss.primary.localhost", primary.wssHostname());
		assertEquals(9444, primary.wssPort());

		// The list keeps the order of the comma-separated input.
		List<ServerDetails> secondaries = CommandServerDetails.getSecondaryHosts();
		assertEquals(2, secondaries.size());
		assertEquals("backup1.localhost", secondaries.get(0).hostname());
		assertEquals(9543, secondaries.get(0).getHttpPort());
		assertEquals("backup1.localhost", secondaries.get(0).wssHostname());
		assertEquals(9544, secondaries.get(0).wssPort());
		assertEquals("backup2.localhost", secondaries.get(1).hostname());
		assertEquals(9643, secondaries.get(1).getHttpPort());
		// The WSS host can differ from the HTTP host of the same secondary, as
		// "wss.backup2.localhost" does here.
		assertEquals("wss.backup2.localhost", secondaries.get(1).wssHostname());
		assertEquals(9644, secondaries.get(1).wssPort());

		// Before any switch, the active server is the primary.
		assertEquals("https://primary.localhost:9443/appgateway", CommandServerDetails.getActiveHttpURL());
		CommandServerDetails.setActiveServerDetails(secondaries.get(1));
		// After switching, the URL is built from the second secondary's HTTP host and port plus
		// the httpPath.
		assertEquals("https://backup2.localhost:9643/appgateway", CommandServerDetails.getActiveHttpURL());
	}
}
