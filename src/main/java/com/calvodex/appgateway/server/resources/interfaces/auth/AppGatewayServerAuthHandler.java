package com.calvodex.appgateway.server.resources.interfaces.auth;

import com.calvodex.appgateway.shared.dataobjects.AGServerDetails;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The gateway's credentials towards the remote server: the auth token got at install, the
 * session token and the headers sent with every request.
 */
public interface AppGatewayServerAuthHandler {

	HashMap<String, String> getAdditionalSecurityHeaders();

	String getAuthToken() throws Exception;

	String getSessionToken();

	void onConnectionUpgrade(HashMap<String, ArrayList<String>> response);

	void onInstall(AGServerDetails installProps) throws Exception;

	void rotateSecrets() throws Exception;

	void saveAuthenticationSecret(String authToken) throws Exception;
}
