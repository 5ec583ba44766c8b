package com.calvodex.appgateway.shared.dataobjects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The remote server's configuration file (JSON), or the host and ports typed in the installer
 * window.
 */
public class AGServerDetails {

    private String remotePrimaryHostHttpUrl;
    private String remotePrimaryHostWssUrl;
    private String remoteSecondaryHostHttpUrls;
    private String remoteSecondaryHostWssUrls;
    private String httpPath;
    private String wssPath;
    private String clusterName;
    private String productID;
    private String gatewayUniqueIdentifier;
    private String oneTimeToken;

    private String hostName;
    private Integer httpPort;
    private Integer wssport;

    public AGServerDetails() {
    }

    /**
     * Details from the installer window; a null port means the field was left empty.
     */
    public AGServerDetails(String hostName, Integer httpPort, Integer wssport) {
        this.hostName = hostName;
        this.httpPort = httpPort;
        this.wssport = wssport;
    }

    private AGServerDetails(JSONObject config) {
        // The two primary urls ("host:port") are required; getString throws when one is missing.
        remotePrimaryHostHttpUrl = config.getString("remotePrimaryHostHttpUrl");
        remotePrimaryHostWssUrl = config.getString("remotePrimaryHostWssUrl");
        remoteSecondaryHostHttpUrls = config.optString("remoteSecondaryHostHttpUrls", "");
        remoteSecondaryHostWssUrls = config.optString("remoteSecondaryHostWssUrls", "");
        httpPath = config.optString("httpPath", "");
        wssPath = config.optString("wssPath", "");
        clusterName = config.optString("clusterName", "");
        productID = config.optString("productID", "");
        gatewayUniqueIdentifier = config.optString("gatewayUniqueIdentifier", "");
        oneTimeToken = config.optString("oneTimeToken", "");
    }

    /**
     * @param configString content of the configuration file.
     * @throws IllegalArgumentException when the text is not JSON or lacks a required key.
     */
    public static AGServerDetails parseConfigurationString(String configString) {
        try {
            return new AGServerDetails(new JSONObject(configString));
        } catch (JSONException exception) {
            throw new IllegalArgumentException("Not a gateway configuration file: " + exception.getMessage(), exception);
        }
    }

    public String remotePrimaryHostHttpUrl() {
        return remotePrimaryHostHttpUrl;
    }

    public String remotePrimaryHostWssUrl() {
        return remotePrimaryHostWssUrl;
    }

    /**
     * @return comma-separated "host:port" list, "" when none.
     */
    public String remoteSecondaryHostHttpUrls() {
        return remoteSecondaryHostHttpUrls;
    }

    /**
     * @return comma-separated "host:port" list, "" when none.
     */
    public String remoteSecondaryHostWssUrls() {
        return remoteSecondaryHostWssUrls;
    }

    public String httpPath() {
        return httpPath;
    }

    public String wssPath() {
        return wssPath;
    }

    public String getClusterName() {
        return clusterName;
    }

    public String getProductID() {
        return productID;
    }

    public String getGatewayUniqueIdentifier() {
        return gatewayUniqueIdentifier;
    }

    public String oneTimeToken() {
        return oneTimeToken;
    }

    public String hostName() {
        return hostName;
    }

    public Integer getHttpPort() {
        return httpPort;
    }

    public Integer getWssport() {
        return wssport;
    }
}
