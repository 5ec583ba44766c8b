/*
 * Reports server version 4.0 and a fixed product name. A remote client version is judged by
 * looking it up in a static list, which the static block fills with 4.0 and 5.0. canAgConnect
 * accepts every version.
 */
package com.calvodex.appgateway.server.admin.versioning;

import com.calvodex.appgateway.shared.interfaces.AppGatewayVersioning;

import java.util.ArrayList;

public class AgCloudVersioningImpl implements AppGatewayVersioning{
	
	private static final double SERVER_VERSION = 4.0;
	private static final ArrayList<Double> SUPPORTED_CLI_VERSIONS = new ArrayList<Double>(); 
		static {
		SUPPORTED_CLI_VERSIONS.add(4.0);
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
		
		// contains compares with Double.equals, so a null version or any value not in the list
		// gives FALSE.
		if(SUPPORTED_CLI_VERSIONS.contains(cliVersion) ) {
			return Boolean.TRUE;
		}
		
		return Boolean.FALSE;
	}

	public ArrayList<Double> getSupportedAGVersion() {
		
		return SUPPORTED_CLI_VERSIONS;
	}

}
