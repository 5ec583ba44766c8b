/*
 * Routes messages received from DMS. handleMessage parses the HTTP response body as a JSON array
 * and sends each element to a handler chosen by its integer mtype. For data messages, the object
 * under msg.data goes to AgSocketConnector, which parses it and forwards it to
 * PrimaryMessageHandler. Session expiry and redirect messages close the socket held by
 * DMSSocketClient, and auth success notifies AgAuthProvider. Block, service-down, auth-failure and
 * unknown types are only logged.
 */
package com.calvodex.appgateway.server.components.connection.primary.wmsnioclient;

import com.adventnet.wms.nioclient.http.HttpRequestWrapper;
import com.calvodex.appgateway.server.components.connection.primary.AgSocketConnector;
import com.calvodex.appgateway.server.components.secure.AgAuthProvider;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;
import com.calvodex.appgateway.shared.utils.inout.ConsoleOut;

import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class DMSServlet {


    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(DMSServlet.class.getName());

    public static void handleMessage(HttpRequestWrapper httpRequestWrapper) {
        String messageString = httpRequestWrapper.getResponse().getResponseString();
        // new JSONArray and getInt throw JSONException if the body is not an array or an element
        // has no numeric mtype; this ends the loop, and any remaining elements are skipped.
        JSONArray messageJsonArray = new JSONArray(messageString);
        for (int i = 0; i < messageJsonArray.length(); i++) {
            JSONObject messageJson = messageJsonArray.getJSONObject(i);
            int mType = messageJson.getInt(DMSConstants.MTYPE);
            switch (mType) {
                case DMSConstants.MESSAGE_MTYPE:
                    handleMessageFromServer(messageJson);
                    break;
                case DMSConstants.DDOS_BLOCK_MTYPE:
                    handleDdosBlock(messageJson);
                    break;
                case DMSConstants.SERVICE_DOWN_MTYPE:
                    handleServiceDown(messageJson);
                    break;
                case DMSConstants.EXPIRY_MTYPE:
                    handleSessionExpiry(messageJson);
                    break;
                case DMSConstants.AUTH_SUCCESS_MTYPE:
                    handleAuthSuccess(messageJson);
                    break;
                case DMSConstants.AUTH_FAILURE_MTYPE:
                    handleAuthFailure(messageJson);
                    break;
                case DMSConstants.RECONNECT_TO_NEW_URL_MTYPE:
                    handleReconnectToNewUrl(messageJson);
                    break;
                default:
                    handleDefault(messageJson);
                    break;
            }

        }



    }

    /**
     * Unknown mtype values end up here and are logged at SEVERE, and the loop goes on with the
     * next element.
     */
    private static void handleDefault(JSONObject messageJson) {
        LOGGER.log(Level.SEVERE,"-------- Unhandled MESSAGE FROM SERVER --------");
        LOGGER.log(Level.SEVERE,messageJson.toString());
    }

    private static void handleReconnectToNewUrl(JSONObject messageJson) {
        DMSHelper.setDMSUrl(messageJson);
    }

    private static void handleAuthFailure(JSONObject messageJson) {
        // Auth failure changes no state and starts no reconnect, and the message content is not
        // read.
        LOGGER.log(Level.SEVERE,"DMS Authenticated Failed");
    }

    private static void handleSessionExpiry(JSONObject messageJson) {
        // Closing the socket makes the next tryConnect open a new session.
        LOGGER.log(Level.INFO,"DMS session expired");
        DMSSocketClient.getAGPAMSocket().close();
    }

    private static void handleServiceDown(JSONObject messageJson) {
        // Printed to the console as well as logged, unlike the other error types, which are only
        // logged.
        ConsoleOut.println("DMS SERVICE DOWN. PLEASE CHECK SERVICE TEAM DOMAIN STATUS");
        LOGGER.log(Level.SEVERE,"DMS SERVICE DOWN. PLEASE CHECK SERVICE TEAM DOMAIN STATUS");

    }

    private static void handleDdosBlock(JSONObject messageJson) {
        LOGGER.log(Level.SEVERE,"DMS BLOCKED APPLICATION GATEWAY -------- DDOS ");
    }

    private static void handleMessageFromServer(JSONObject messageJson) {
        // getJSONObject throws JSONException if either msg or data is missing, which also stops
        // processing of later elements.
        AgSocketConnector.handleIncomingMessage(messageJson.getJSONObject(DMSConstants.MESSAGE).getJSONObject(DMSConstants.DATA));
    }

    private static void handleAuthSuccess(JSONObject messageJson) {
        LOGGER.log(Level.FINE,"DMS Authenticated Successfully");
        AgAuthProvider.getInstance().onConnectionUpgrade(null);
    }
}
