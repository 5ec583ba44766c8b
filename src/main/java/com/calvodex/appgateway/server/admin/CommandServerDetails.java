package com.calvodex.appgateway.server.admin;

import com.calvodex.appgateway.server.resources.ConfigurationProperties;
import com.calvodex.appgateway.server.resources.dto.ServerDetails;
import com.calvodex.appgateway.shared.utils.Validators;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The remote command servers named in the settings file: the primary, the numbered secondaries
 * and the one the socket is connected to (the primary until a connect sets another).
 */
public class CommandServerDetails {

	private static final String SECONDARY_HOST = "remote.server.secondary.hostname.";
	private static final String SECONDARY_HTTP_PORT = "remote.server.secondary.port.http.";
	private static final String SECONDARY_WSS_HOST = "remote.server.secondary.hostname.wss.";
	private static final String SECONDARY_WSS_PORT = "remote.server.secondary.port.wss.";

	private static volatile ServerDetails activeServer;

	/**
	 * HTTP port 0 when the settings hold none; the wss host is the HTTP host when none is kept.
	 */
	public static ServerDetails getRemoteServerDetails() {
		String[] http = AgModules.CONFIG.getPrimaryHostAndPortFromProperties();
		// [0] is the port and [1] the host.
		String[] wss = AgModules.CONFIG.getPrimaryHostandPortFromProperties();
		int httpPort = http.length > 1 ? Integer.parseInt(http[1].trim()) : 0;
		String wssHost = Validators.isEmptyString.test(wss[1]) ? http[0] : wss[1];
		return new ServerDetails(http[0], httpPort, wssHost, Integer.parseInt(wss[0].trim()));
	}

	/**
	 * Read back under the keys OnPremiseConfig writes: "remote.server.secondary.hostname.1", ... and
	 * for the socket "remote.server.secondary.port.wss." + primary wss host + index, e.g.
	 * "remote.server.secondary.port.wss.abc1". The list ends at the first missing index.
	 */
	public static List<ServerDetails> getSecondaryHosts() {
		List<ServerDetails> secondaries = new ArrayList<>();
		String primaryWssHost = getRemoteServerDetails().wssHostname();
		for (int index = 1; ConfigurationProperties.getString(SECONDARY_HOST + index) != null; index++) {
			String host = ConfigurationProperties.getString(SECONDARY_HOST + index);
			String wssHost = ConfigurationProperties.getString(SECONDARY_WSS_HOST + primaryWssHost + index);
			secondaries.add(new ServerDetails(host,
					Integer.parseInt(ConfigurationProperties.getString(SECONDARY_HTTP_PORT + index)),
					wssHost == null ? host : wssHost,
					Integer.parseInt(ConfigurationProperties.getString(SECONDARY_WSS_PORT + primaryWssHost + index))));
		}
		return secondaries;
	}

	public static void setActiveServerDetails(ServerDetails server) {
		activeServer = server;
	}

	private static ServerDetails getActiveServerDetails() {
		ServerDetails server = activeServer;
		return server != null ? server : getRemoteServerDetails();
	}

	public static String getActiveHostName() {
		return getActiveServerDetails().hostname();
	}

	public static int getActiveHttpPort() {
		return getActiveServerDetails().getHttpPort();
	}

	public static String getActiveHttpURL() {
		return AgModules.CONFIG.getActiveHttpURL();
	}

	public static String getHttpURL(ServerDetails server) {
		return AgModules.CONFIG.getHttpURL(server);
	}

	public static String httpProtocol() {
		return "https://";
	}

	public static String wssProtocol() {
		return "wss://";
	}

	/**
	 * Every HTTP and wss host name of the primary and the secondaries, each once.
	 */
	public static List<String> getAllHostNames() {
		Set<String> hostNames = new LinkedHashSet<>();
		ServerDetails primary = getRemoteServerDetails();
		hostNames.add(primary.hostname());
		hostNames.add(primary.wssHostname());
		for (ServerDetails secondary : getSecondaryHosts()) {
			hostNames.add(secondary.hostname());
			hostNames.add(secondary.wssHostname());
		}
		return new ArrayList<>(hostNames);
	}

	public static String getServerUniqueId() {
		return ConfigurationProperties.getString("remote.server.uniqueid");
	}
}
