package com.calvodex.appgateway.server.resources.dto;

/**
 * One remote command server: the host and port for HTTPS and those for the socket. A port of 0
 * means none was given.
 */
public class ServerDetails {

	private final String hostname;
	private final int httpPort;
	private final String wssHostname;
	private final int wssPort;

	public ServerDetails(String hostname, int httpPort, String wssHostname, int wssPort) {
		this.hostname = hostname;
		this.httpPort = httpPort;
		this.wssHostname = wssHostname;
		this.wssPort = wssPort;
	}

	public String hostname() {
		return hostname;
	}

	public int getHttpPort() {
		return httpPort;
	}

	public String wssHostname() {
		return wssHostname;
	}

	public int wssPort() {
		return wssPort;
	}
}
