/*
 * Contract for gateway configuration: append HTTPS or socket settings from server details into a
 * caller's StringBuilder, build HTTP URLs, read the primary host and port from properties, and
 * install through the installer GUI.
 */
package com.calvodex.appgateway.server.resources.interfaces;

import com.calvodex.appgateway.server.admin.AGInstallerGUI;
import com.calvodex.appgateway.server.resources.dto.ServerDetails;
import com.calvodex.appgateway.shared.dataobjects.AGServerDetails;

public interface AGConfig {

	void appendHttpsProperties(StringBuilder sb, AGServerDetails serverbean);

	String getHttpURL(ServerDetails serverBean);

	String getActiveHttpURL() ;

	String[] getPrimaryHostAndPortFromProperties();

	void appendSocketProperties(StringBuilder sb, AGServerDetails serverbean);

	/**
	 * Differs from getPrimaryHostAndPortFromProperties only in letter case, so implementers must
	 * define both.
	 */
	String[] getPrimaryHostandPortFromProperties();

	void installConfigViaGUI(AGInstallerGUI agInstallerGUI);

}
