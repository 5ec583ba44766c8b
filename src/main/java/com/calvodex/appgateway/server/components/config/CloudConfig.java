/*
 * Supplies connection settings for a gateway that is configured through primary HTTP and wss host
 * URLs. The append methods write the transport paths, cluster, product id, wss host and port, an
 * optional unique id, and the HTTP host and path as key=value lines into a shared StringBuilder.
 * The getters read host and port back through ConfigurationProperties and throw when a key is
 * absent. The URL builders join protocol, host, optional port and servlet path, and
 * installConfigViaGUI moves the installer to its progress panel and starts the install.
 */
package com.calvodex.appgateway.server.components.config;

import com.calvodex.appgateway.server.admin.AGInstallerGUI;
import com.calvodex.appgateway.server.admin.AgProps;
import com.calvodex.appgateway.server.admin.CommandServerDetails;
import com.calvodex.appgateway.server.resources.ConfigurationProperties;
import com.calvodex.appgateway.server.resources.dto.ServerDetails;
import com.calvodex.appgateway.server.resources.interfaces.AGConfig;
import com.calvodex.appgateway.shared.dataobjects.AGServerDetails;
import com.calvodex.appgateway.shared.utils.CommonUtils;
import com.calvodex.appgateway.shared.utils.Helpers;
import com.calvodex.appgateway.shared.utils.Validators;

import java.util.Optional;

import javax.swing.JOptionPane;

public class CloudConfig implements AGConfig {
	private static final String HTTP_HOST = "remote.server.primary.hostname";
	private static final String HTTP_ENDPOINT = "remote.transport.http.path";
	private static final String WSS_ENDPOINT = "remote.transport.socket.path";
	
	private static final String WSS_HOSTNAME = "remote.server.primary.hostname.wss";
	private static final String WSS_PORT = "remote.server.primary.port.wss";
	
	public static final String DMS_CLUSTER = "dms.appserver.cluster";
	public static final String DMS_PRODUCT_ID = "dms.appserver.product.id";
	
	@Override
	public void appendSocketProperties(StringBuilder propertiesBuilder, AGServerDetails installProps) {
		propertiesBuilder.append(WSS_ENDPOINT).append("=").append( installProps.wssPath()  ).append("\n");
		propertiesBuilder.append(DMS_CLUSTER).append("=").append(installProps.getClusterName()).append("\n");
		propertiesBuilder.append(DMS_PRODUCT_ID).append("=").append(installProps.getProductID()).append("\n");
		
		// The wss URL must be host:port. "hostA:8443" gives hostname hostA and port 8443, while a
		// value with no colon throws ArrayIndexOutOfBoundsException when the port is read.
		String[] wssurl = installProps.remotePrimaryHostWssUrl().split(":");
		
		propertiesBuilder.append(WSS_HOSTNAME).append("=").append(wssurl[0]).append("\n");
		propertiesBuilder.append(WSS_PORT).append("=").append(wssurl[1]).append("\n");
		// The unique id line is written only when the id is non-empty.
		if(!Validators.isEmptyString.test(installProps.getGatewayUniqueIdentifier())) {
			propertiesBuilder.append("remote.server.uniqueid").append("=").append(installProps.getGatewayUniqueIdentifier()).append("\n");
		}
	}
	
	@Override
	public String[] getPrimaryHostandPortFromProperties() {
		String[] result = new String[2];
		
		// Port comes first and hostname second here; a missing key throws NullPointerException.
		result[0] = Optional.ofNullable(ConfigurationProperties.getString(WSS_PORT)).orElseThrow(NullPointerException::new);
		result[1] = Optional.ofNullable(ConfigurationProperties.getString(WSS_HOSTNAME)).orElseThrow(NullPointerException::new);
		
		return result;
	}
	

	@Override
	public void installConfigViaGUI(AGInstallerGUI agInstallerGUI) {
		
		
		if (agInstallerGUI.installPathText.getText().equals("")) {
			JOptionPane.showMessageDialog(null,
					"Upload the configuration file to continue ",
					"Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		agInstallerGUI.systemPath = CommonUtils.getCurrentFileParentPath.get();

		// An empty system path is reported, but the install still goes on.
		if (Validators.isEmptyString.test(agInstallerGUI.systemPath)) {
			JOptionPane.showMessageDialog(null, "Unable to find System Path: ", "Error",
					JOptionPane.ERROR_MESSAGE);
		}

		// Replaces the panel's content with the progress panel, then starts installing from the
		// selected file.
		agInstallerGUI.contentPanel.removeAll();
		agInstallerGUI.contentPanel.repaint();
		agInstallerGUI.contentPanel.revalidate();
		agInstallerGUI.contentPanel.add(agInstallerGUI.progressPanel);
		agInstallerGUI.contentPanel.repaint();
		agInstallerGUI.contentPanel.revalidate();
		
		agInstallerGUI.installConfig(agInstallerGUI.selectedFile);
		
	}

	@Override
	public void appendHttpsProperties(StringBuilder propertiesBuilder,
			AGServerDetails build) {
			// The host entry holds the whole host URL string, which
			// getPrimaryHostAndPortFromProperties later splits on colons.
			propertiesBuilder.append(HTTP_HOST).append("=").append( build.remotePrimaryHostHttpUrl() ).append("\n");
			propertiesBuilder.append(HTTP_ENDPOINT).append("=").append( build.httpPath()  ).append("\n");
	}

	@Override
	public String getHttpURL(ServerDetails serverDetails) {
		String portString = getPortString(serverDetails.getHttpPort());
		return Helpers.Strings.append(CommandServerDetails.httpProtocol() , serverDetails.hostname() , portString, "/", AgProps.HTTP_SERVLET_PATH);
	}

	/**
	 * A port of 0 means no port segment: 8080 gives ":8080" and 0 gives an empty string. The URL
	 * is then protocol, host, optional port, slash and servlet path joined in that order.
	 */
	private String getPortString(int httpPort) {
		return (httpPort != 0 ) ? Helpers.Strings.append(":", httpPort) : "";
	}
	
	@Override
	public String getActiveHttpURL() {
		String portString = getPortString(CommandServerDetails.getActiveHttpPort());
		return Helpers.Strings.append(CommandServerDetails.httpProtocol() , CommandServerDetails.getActiveHostName() , portString, "/", AgProps.HTTP_SERVLET_PATH);
	}
	
	@Override
	public String[] getPrimaryHostAndPortFromProperties() {
		String http = Optional.ofNullable(ConfigurationProperties.getString(HTTP_HOST)).orElseThrow(NullPointerException::new);
		// "hostA:9090" gives [hostA, 9090]; with no colon the array holds only the host.
		return http.split(":");
	}

}
