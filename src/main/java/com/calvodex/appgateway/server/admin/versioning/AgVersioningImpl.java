/*
 * Reports server version 5.0 and a fixed product name. A remote client version is accepted only
 * when the static list contains it, and the static block fills that list with just 5.0.
 * canAgConnect accepts every version.
 */
package com.calvodex.appgateway.server.admin.versioning;

import com.calvodex.appgateway.shared.interfaces.AppGatewayVersioning;

import java.util.ArrayList;

public class AgVersioningImpl implements AppGatewayVersioning {

    private static final double SERVER_VERSION = 5.0;
    private static final ArrayList<Double> SUPPORTED_CLI_VERSIONS = new ArrayList<>();

    static {
        SUPPORTED_CLI_VERSIONS.add(5.0);
    }

    @Override
    public Double getVersion() {
        return SERVER_VERSION;
    }

    @Override
    public String productName() {
        return "AgServer";
    }

    public boolean canAgConnect(Double cliVersion) {
        return true;
    }

    public Boolean isRemoteVersionSupported(Double cliVersion) {
        // The boolean result is autoboxed, so 4.0 or null gives false.
        return SUPPORTED_CLI_VERSIONS.contains(cliVersion);
    }

    public ArrayList<Double> getSupportedAGVersion() {
        return SUPPORTED_CLI_VERSIONS;
    }
}
