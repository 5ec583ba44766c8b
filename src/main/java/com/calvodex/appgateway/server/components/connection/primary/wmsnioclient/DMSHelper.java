package com.calvodex.appgateway.server.components.connection.primary.wmsnioclient;

import org.json.JSONArray;
import org.json.JSONObject;

public class DMSHelper {
    public static void setDMSDomainFromResponse(JSONArray responseJson) {
    }

    /**
     * Called by DMSServlet for reconnect-to-new-URL messages.
     */
    public static void setDMSUrl(JSONObject messageJson) {

    }
}
