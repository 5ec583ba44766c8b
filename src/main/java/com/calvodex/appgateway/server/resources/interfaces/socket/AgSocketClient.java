/*
 * Declares the socket link's connect and send operations: init may fail with
 * InstantiationException and connect with ConnectException, while the three sendMessage overloads
 * take a structured message, raw bytes or text.
 */
package com.calvodex.appgateway.server.resources.interfaces.socket;

import com.calvodex.appgateway.shared.dataobjects.SocketTransportObject;

import java.net.ConnectException;

/**
 * The socket link to the remote server.
 */
public interface AgSocketClient {

	void init() throws InstantiationException;

	void connect() throws ConnectException;

	void disConnect();

	boolean isClosed();

	boolean isConnected();

	boolean isAGPSMConnected();

	boolean isWSUpgraded();

	void sendMessage(SocketTransportObject socketTransportObject);

	void sendMessage(byte[] message);

	void sendMessage(String message);

	void sendNormalMessage(String message);

	void connectPSMSocket();

	void disconnectPSMSocket();
}
