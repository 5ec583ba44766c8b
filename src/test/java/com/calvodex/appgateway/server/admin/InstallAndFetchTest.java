package com.calvodex.appgateway.server.admin;

import static com.calvodex.appgateway.server.admin.StandInGateway.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.appgateway.server.components.connection.http.AppGatewayHttpProvider;
import com.calvodex.appgateway.server.components.connection.http.AppGatewayURLConnection;
import com.calvodex.appgateway.server.components.core.engine.AgHttpDataFetcher;
import com.calvodex.appgateway.server.components.secure.AgAuthProvider;
import com.calvodex.appgateway.server.resources.ConfigurationProperties;
import com.calvodex.appgateway.shared.constants.HttpMethod;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Install from the server's configuration file against the stand-in, and the job list run by
 * AgHttpDataFetcher.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InstallAndFetchTest {

	@Test
	@Order(1)
	void installWritesSettingsAndStoresTheTokenEncrypted() throws Exception {
		// 4000 has no task data to fetch, and 4002's input makes the executor throw
		StandInGateway.install("""
				[{"taskId":4000,"taskTypeName":"SHA256"},
				 {"taskId":4001,"taskTypeName":"SHA256","agTaskJson":{"text":"hello"}},
				 {"taskId":4002,"taskTypeName":"SHA256","agTaskJson":{}}]""");

		// The WSS port is saved as a string, so it is compared through String.valueOf.
		assertEquals(String.valueOf(StandInGateway.server.wssPort()), ConfigurationProperties.getString("remote.server.primary.port.wss"));
		assertEquals("127.0.0.1", ConfigurationProperties.getString("remote.server.secondary.hostname.1"));
		await("TOKEN issued");
		String token = AgAuthProvider.getInstance().getAuthToken();
		assertFalse(token.isEmpty());
		// The key file must not contain the token as plain text.
		assertFalse(Files.readString(Path.of(AgProps.AUTH_KEY_FILE_PATH)).contains(token));

		// the one-time token is used up: installing again gives the server's message
		Exception refused = assertThrows(RuntimeException.class, () -> AppGatewayStarter.install(StandInGateway.configFile().toFile()));
		assertEquals("the one-time token is wrong or already used", refused.getMessage());
	}

	@Test
	@Order(2)
	void fetchAllTasksRunsTheServersJobList() throws Exception {
		// The fetch runs every task in the server's list, including the two installed in test 1.
		new AgHttpDataFetcher().fetchAllTasks();

		assertTrue(await("RESULT", "\"taskId\":4001").contains("2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824"));
		// Input {} still gets a result line, with an empty SHA256 object in place of output.
		assertTrue(await("RESULT", "\"taskId\":4002").contains("\"resultData\":{\"SHA256\":{}}"));
	}

	@Test
	@Order(3)
	void bodyWrittenThroughTheOutputStreamGetsItsResponse() throws Exception {
		AppGatewayURLConnection connection = AppGatewayHttpProvider.getConnectionObject().getUrlConnectionObject(
				new URL(CommandServerDetails.getActiveHttpURL() + "?requestType=workResultUpdate"), HttpMethod.POST);
		// The header is set by a pre-transport task, so it is applied just before the request is
		// sent.
		connection.setPreTransportTask(() -> connection.setRequestHeader("Accept", "application/json"));
		// Output must be enabled before getOutputStream is called.
		connection.setDoOutput(true);
		connection.getOutputStream().write("{\"payload\":{\"taskId\":4003}}".getBytes(StandardCharsets.UTF_8));

		// Reading the response sends the body written above; the server acknowledges it with
		// workStatus true.
		assertTrue(connection.getResponseString().contains("\"workStatus\":true"));
		await("RESULT", "\"taskId\":4003");
	}
}
