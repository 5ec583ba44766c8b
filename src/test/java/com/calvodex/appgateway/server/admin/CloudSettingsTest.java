/*
 * Checks that server settings saved through the cloud configuration can be read back with the same
 * hosts, ports, identifier and URL. The static block runs before any gateway class loads. It gives
 * the gateway a temporary home and installs a context class loader that reaches the conf/cloud
 * folder. The test parses a settings string and asserts that AgModules.CONFIG is a CloudConfig. It
 * then writes the settings through AppGatewayStarter and queries CommandServerDetails for each
 * value it wrote.
 */
package com.calvodex.appgateway.server.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.appgateway.server.components.config.CloudConfig;
import com.calvodex.appgateway.server.resources.dto.ServerDetails;
import com.calvodex.appgateway.shared.dataobjects.AGServerDetails;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Settings written by CloudConfig read back by CommandServerDetails. The cloud edition is chosen
 * as a user does: conf/cloud first on the class path (here the context class loader, which
 * ServiceLoader reads).
 */
class CloudSettingsTest {

	static {
		try {
			// Touching HOME runs StandInGateway's static setup, which creates the temp home and
			// sets appgateway.home before any gateway code reads it.
			StandInGateway.HOME.toFile();
			// Must run before AgModules is first used, because the test expects CONFIG to be
			// picked through this context loader.
			Thread.currentThread().setContextClassLoader(new URLClassLoader(
					new URL[]{Path.of("conf", "cloud").toUri().toURL()}, CloudSettingsTest.class.getClassLoader()));
		} catch (Exception exception) {
			// A failing static block fails class loading, so every test in the class errors
			// instead of running on the wrong setup.
			throw new IllegalStateException(exception);
		}
	}

	@Test
	void readsCloudSettingsBack() throws Exception {
		AGServerDetails details = AGServerDetails.parseConfigurationString(new JSONObject()
				.put("remotePrimaryHostHttpUrl", "primary.localhost:8443")
				.put("remotePrimaryHostWssUrl", "wss.primary.localhost:8444")
				.put("httpPath", "appgateway").put("wssPath", "wsconnect")
				.put("clusterName", "c1").put("productID", "p1")
				.put("gatewayUniqueIdentifier", "gateway-7")
				.toString());
		// Proves the loader swap took effect; without it the settings would be written by another
		// config class.
		assertTrue(AgModules.CONFIG instanceof CloudConfig);
		AppGatewayStarter.writeSettings(details);

		ServerDetails primary = CommandServerDetails.getRemoteServerDetails();
		// The primary URL "primary.localhost:8443" is split at the colon into hostname
		// "primary.localhost" and HTTP port 8443.
		assertEquals("primary.localhost", primary.hostname());
		assertEquals(8443, primary.getHttpPort());
		assertEquals("wss.primary.localhost", primary.wssHostname());
		assertEquals(8444, primary.wssPort());
		// No secondary URLs were given, so the list comes back empty rather than null.
		assertTrue(CommandServerDetails.getSecondaryHosts().isEmpty());
		assertEquals("gateway-7", CommandServerDetails.getServerUniqueId());
		assertEquals("https://primary.localhost:8443/appgateway", CommandServerDetails.getActiveHttpURL());
		assertEquals("https://primary.localhost:8443/appgateway", CommandServerDetails.getHttpURL(primary));
	}
}
