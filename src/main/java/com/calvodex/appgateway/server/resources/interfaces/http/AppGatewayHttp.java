/*
 * Declares five operations with no shared state and no default bodies, so each implementation
 * decides how connections are configured, how URLs are formed and which part of a response's JSON
 * is returned.
 */
package com.calvodex.appgateway.server.resources.interfaces.http;

import com.calvodex.appgateway.server.components.connection.http.AppGatewayURLConnection;
import com.calvodex.appgateway.shared.constants.HttpMethod;

import java.io.IOException;
import java.net.URL;

import org.json.JSONObject;

/**
 * HTTPS to the remote server: the connections, the request URLs and the response envelope.
 */
public interface AppGatewayHttp {

	AppGatewayURLConnection getUrlConnectionObject(URL url, HttpMethod type) throws IOException;

	void setAuthorizationHeaders(AppGatewayURLConnection urlConnection);

	JSONObject parseResultJsonFromResponse(JSONObject responseJson);

	/**
	 * Both URL builders take the active base URL from the caller rather than holding it
	 * themselves.
	 */
	String getFetchUrl(String activeHttpURL, Long workId, boolean isLoadedFromCache) throws Exception;

	String getPostUrl(String activeHttpURL) throws Exception;
}
