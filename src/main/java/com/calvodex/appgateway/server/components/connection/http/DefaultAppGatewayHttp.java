/*
 * Implements AppGatewayHttp without putting any token in the URL. The session token goes only into
 * the session-secret-indentity header, which getUrlConnectionObject applies itself. Connection
 * setup pushes AgSslProvider's verifier and SSL context into the JVM-wide HttpsURLConnection
 * defaults, sets a JSON content type and a connect timeout, and queues setDefaultSSLValues to run
 * once before transport. AppGatewayHttpProvider passes an instance of this class to
 * AgServiceClassLoader.loadFirst.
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
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class DefaultAppGatewayHttp implements AppGatewayHttp {

    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger (DefaultAppGatewayHttp.class.getName ());


    @Override
    public AppGatewayURLConnection getUrlConnectionObject(URL url, HttpMethod type) throws IOException {

        // The defaults must be in place before the constructor calls openConnection, because the
        // new connection copies them on creation.
        setDefaultSSLValues();
        AppGatewayURLConnection urlConnection = new AppGatewayURLConnection (url, type);

        if(Objects.nonNull(AgSslProvider.getInstance().getCustomHostnameVerifier())) {

            urlConnection.setHostnameVerifier(AgSslProvider.getInstance().getCustomHostnameVerifier());
        }

        if(Objects.nonNull(AgSslProvider.getInstance().getCustomHttpSSLContext())) {

            // This wrapper call already changes the static default, so this line and the next set
            // the same JVM-wide value.
            urlConnection.setDefaultSSLSocketFactory (AgSslProvider.getInstance().getCustomHttpSSLContext().getSocketFactory());
            HttpsURLConnection.setDefaultSSLSocketFactory (AgSslProvider.getInstance().getCustomHttpSSLContext().getSocketFactory ());
        }

        // The task runs at most once per connection, because execPreTask sets its flag after the
        // first run.
        urlConnection.setPreTransportTask(() -> this.setDefaultSSLValues());
        urlConnection.setRequestHeader ("Content-Type", "application/json");

        urlConnection.setConnectTimeout(AgProps.HTTP_TRANSPORT_MAX_TIMEOUT);

        // The header is set last, so it goes out only when a session token exists at build time; a
        // token set later needs another call.
        setAuthorizationHeaders(urlConnection);

        return urlConnection;
    }

    @Override
    public void setAuthorizationHeaders(AppGatewayURLConnection urlConnection) {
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
        // Without the has check, getBoolean would throw on an envelope that lacks RESPONSE-STATUS.
        if (responseJson.has("RESPONSE-STATUS") && responseJson.getBoolean("RESPONSE-STATUS")) {
            responseJson = responseJson.getJSONObject("RESPONSE-DATA");
        } else {
            // This mutates the passed object, so the caller sees RESPONSE-DATA gone from its own
            // JSON.
            responseJson.remove("RESPONSE-DATA");
            LOGGER.info("Error in request message :" + responseJson);
        }
        return responseJson;
    }

    @Override
    public String getFetchUrl(String activeHttpURL, Long workId, boolean isLoadedFromCache) {

        // For URL h, workId 7 and isLoadedFromCache false, the result is
        // h?requestType=fetchTaskDataJson&taskId=7 with no reFetch part.
        return Helpers.Strings.append(
                activeHttpURL, "?requestType=", "fetchTaskDataJson", "&",
                "taskId", "=", workId,
                isLoadedFromCache ? "&reFetch=true" : "");
    }

    @Override
    public String getPostUrl(String activeHttpURL) {

        // Plain concatenation assumes activeHttpURL has no query of its own, otherwise a second ?
        // is added.
        return activeHttpURL + "?requestType=workResultUpdate";
    }

    protected void logResponseForDebug(JSONObject responseJson, Boolean printData) {

        if (!LOGGER.isDebugEnabled()) {
            return;
        }
        try {
            // Copies the JSON first so the placeholder swap never alters the caller's response.
            responseJson = new JSONObject(responseJson.toString());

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
     * The catch-all means an SSL provider error leaves the previous JVM defaults in place, with
     * the error only logged.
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
