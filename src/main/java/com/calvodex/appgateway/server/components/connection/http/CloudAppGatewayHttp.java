/*
 * Implements AppGatewayHttp for requests that carry the auth token as a URL-encoded encapiKey
 * query parameter on both fetch and post URLs. getUrlConnectionObject copies AgSslProvider's
 * custom hostname verifier and SSL context into the JVM-wide HttpsURLConnection defaults, wraps
 * the URL in an AppGatewayURLConnection with a JSON content type and a connect timeout, and queues
 * setDefaultSSLValues as a pre-transport task. getUrlConnectionObject does not call
 * setAuthorizationHeaders. parseResultJsonFromResponse unwraps the RESPONSE-STATUS / RESPONSE-DATA
 * envelope.
 */
package com.calvodex.appgateway.server.components.connection.http;

import com.calvodex.appgateway.server.admin.AgProps;
import com.calvodex.appgateway.server.components.secure.AgAuthProvider;
import com.calvodex.appgateway.server.components.secure.AgSslProvider;
import com.calvodex.appgateway.server.resources.interfaces.http.AppGatewayHttp;
import com.calvodex.appgateway.shared.constants.HttpMethod;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;
import com.calvodex.appgateway.shared.utils.Helpers;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class CloudAppGatewayHttp implements AppGatewayHttp {

    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger (CloudAppGatewayHttp.class.getName ());


    @Override
    public AppGatewayURLConnection getUrlConnectionObject(URL url, HttpMethod type) throws IOException {

        // HttpsURLConnection copies the default verifier and socket factory when it is created, so
        // the defaults are set before the constructor opens the connection.
        setDefaultSSLValues();
        AppGatewayURLConnection urlConnection = new AppGatewayURLConnection (url, type);

        if(Objects.nonNull(AgSslProvider.getInstance().getCustomHostnameVerifier())) {

            urlConnection.setHostnameVerifier(AgSslProvider.getInstance().getCustomHostnameVerifier());
        }

        if(Objects.nonNull(AgSslProvider.getInstance().getCustomHttpSSLContext())) {

            // Both this call and the next write the static default socket factory, which affects
            // only connections opened afterwards.
            urlConnection.setDefaultSSLSocketFactory (AgSslProvider.getInstance().getCustomHttpSSLContext().getSocketFactory());
            HttpsURLConnection.setDefaultSSLSocketFactory (AgSslProvider.getInstance().getCustomHttpSSLContext().getSocketFactory ());
        }

        // Runs once through execPreTask, before the first connect or output stream, and re-applies
        // the JVM-wide SSL defaults at that moment.
        urlConnection.setPreTransportTask(() -> this.setDefaultSSLValues());
        urlConnection.setRequestHeader ("Content-Type", "application/json");

        // This sets only the connect timeout, in milliseconds; the read timeout is left unchanged.
        urlConnection.setConnectTimeout(AgProps.HTTP_TRANSPORT_MAX_TIMEOUT);

        return urlConnection;
    }

    @Override
    public void setAuthorizationHeaders(AppGatewayURLConnection urlConnection) {
        // With no session token the header is skipped and the request goes out without it.
        if (AgAuthProvider.getInstance().getSessionToken() == null) {
            return;
        }
        urlConnection.setRequestHeader("session-secret-indentity", AgAuthProvider.getInstance().getSessionToken());
    }

    /**
     * Get the response data json from response if response status is true
     *
     * @param responseJson
     */
    @Override
    public JSONObject parseResultJsonFromResponse(JSONObject responseJson) {
        // When the status is true, the nested RESPONSE-DATA object replaces the envelope, so
        // {RESPONSE-STATUS:true, RESPONSE-DATA:{a:1}} returns {a:1}.
        if (responseJson.has("RESPONSE-STATUS") && responseJson.getBoolean("RESPONSE-STATUS")) {
            responseJson = responseJson.getJSONObject("RESPONSE-DATA");
        } else {
            // On a false or missing status the envelope itself is returned, with RESPONSE-DATA
            // removed from the caller's own object before logging.
            responseJson.remove("RESPONSE-DATA");
            LOGGER.info("Error in request message :" + responseJson);
        }
        return responseJson;
    }

    @Override
    public String getFetchUrl(String activeHttpURL, Long workId, boolean isLoadedFromCache) throws Exception {

            // For a URL h, workId 5 and isLoadedFromCache true, the pieces join as
            // h?requestType=fetchTaskDataJson&taskId=5&reFetch=true&encapiKey= followed by the
            // encoded token; a null auth token makes URLEncoder.encode throw.
            return Helpers.Strings.append(
                    activeHttpURL, "?requestType=", "fetchTaskDataJson", "&",
                    "taskId", "=", workId,
                    isLoadedFromCache ? "&reFetch=true" : "",
                    "&encapiKey=", URLEncoder.encode(AgAuthProvider.getInstance().getAuthToken(), StandardCharsets.UTF_8.toString()));

    }

    @Override
    public String getPostUrl(String activeHttpURL) throws Exception {

        // URL-encoding keeps characters such as & or + in the token from splitting the query.
        return Helpers.Strings.append(activeHttpURL + "?requestType=workResultUpdate", "&encapiKey=", URLEncoder.encode(AgAuthProvider.getInstance().getAuthToken(), StandardCharsets.UTF_8.toString()));
    }

    protected void logResponseForDebug(JSONObject responseJson, Boolean printData) {

        if (!LOGGER.isDebugEnabled()) {
            return;
        }
        try {
            // Round-tripping through toString gives a copy, so the edit below leaves the caller's
            // object untouched.
            responseJson = new JSONObject(responseJson.toString());

            // A null printData fails on unboxing and is only logged by the catch below.
            if (!printData && responseJson.has("RESPONSE-DATA")) {
                responseJson.remove("RESPONSE-DATA");
                responseJson.put("RESPONSE-DATA", "Removed in debug print");
            }
            LOGGER.debug(responseJson.toString());

        } catch (Exception exception) {

            LOGGER.exception(exception);
        }
    }

    /**
     * Every failure is caught and logged, so a failing SSL provider stops neither connection
     * building nor the pre-transport task.
     */
    protected void setDefaultSSLValues() {
        try {

            if(Objects.nonNull(AgSslProvider.getInstance().getCustomHostnameVerifier())) {

                HttpsURLConnection.setDefaultHostnameVerifier(AgSslProvider.getInstance().getCustomHostnameVerifier());
            }

            if(Objects.nonNull(AgSslProvider.getInstance().getCustomHttpSSLContext())) {

                HttpsURLConnection.setDefaultSSLSocketFactory(AgSslProvider.getInstance().getCustomHttpSSLContext().getSocketFactory());
            }

        } catch (Exception exception) {
            LOGGER.exception(exception);
        }
    }
}
