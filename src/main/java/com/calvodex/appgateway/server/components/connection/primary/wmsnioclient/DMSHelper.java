package com.calvodex.appgateway.server.components.connection.primary.wmsnioclient;

import org.json.JSONArray;
import org.json.JSONObject;

public class DMSHelper {
    public static void setDMSDomainFromResponse(JSONArray responseJson) {
        DMSSocketClient.setDMSDomainFromResponse(responseJson);
    }

    /**
     * Called by DMSServlet for reconnect-to-new-URL messages.
     */
    public static void setDMSUrl(JSONObject messageJson) {
        // msg is the new "host:port"; closing the socket makes the next tryConnect connect there.
        String[] url = messageJson.getString(DMSConstants.MESSAGE).split(":");
        DMSSocketClient.setDMSDomain(url[0], Integer.parseInt(url[1]));
        DMSSocketClient.getAGPAMSocket().close();
    }
}
