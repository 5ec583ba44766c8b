/*
 * Supplies connection settings for a gateway whose servers are given as host:port URLs.
 * appendSocketProperties writes the transport paths, the primary host with its HTTP and wss ports,
 * and numbered secondary hosts and ports as key=value lines; when started from the installer GUI,
 * it prefers the values typed there. The getters read primary host and port back through
 * ConfigurationProperties. installConfigViaGUI parses the uploaded file, fills the installer's
 * server name and port fields and moves to the server-details panel, offering an exit or a retry
 * when the file is invalid. No HTTPS properties are written, and getHttpURL returns an empty
 * string.
 */
package com.calvodex.appgateway.server.components.config;

import com.calvodex.appgateway.server.admin.AGInstallerGUI;
import com.calvodex.appgateway.server.admin.AgProps;
import com.calvodex.appgateway.server.admin.AppGatewayStarter;
import com.calvodex.appgateway.server.admin.CommandServerDetails;
import com.calvodex.appgateway.server.resources.ConfigurationProperties;
import com.calvodex.appgateway.server.resources.dto.ServerDetails;
import com.calvodex.appgateway.server.resources.interfaces.AGConfig;
import com.calvodex.appgateway.shared.dataobjects.AGServerDetails;
import com.calvodex.appgateway.shared.utils.CommonUtils;
import com.calvodex.appgateway.shared.utils.Helpers;
import com.calvodex.appgateway.shared.utils.Validators;
import com.calvodex.appgateway.shared.utils.inout.FileUtils;

import java.io.IOException;
import java.util.Optional;

import javax.swing.JOptionPane;

public class OnPremiseConfig implements AGConfig {

	
	/**
	 * Left empty because the HTTP path is written by appendSocketProperties instead.
	 */
	@Override
	public void appendHttpsProperties(StringBuilder propertiesBuilder, AGServerDetails installProps) {
		
	}
	
	@Override
	public String getHttpURL(ServerDetails server) {
		return ""; //This is for cloud
	}
	
	@Override
	public String getActiveHttpURL() {
		// Unlike the port check in CloudConfig, the port is always appended here, so port 0 yields
		// ":0".
		return Helpers.Strings.append(CommandServerDetails.httpProtocol() , CommandServerDetails.getActiveHostName() , ":", CommandServerDetails.getActiveHttpPort(), "/", AgProps.HTTP_SERVLET_PATH);
	}
	
	@Override
	public String[] getPrimaryHostAndPortFromProperties() {
		String[] result = new String[2];
		
		// Host comes first and port second here, the reverse of
		// getPrimaryHostandPortFromProperties.
		result[0] = Optional.ofNullable(ConfigurationProperties.getString("remote.server.primary.hostname")).orElseThrow(NullPointerException::new);
		result[1] = Optional.ofNullable(ConfigurationProperties.getString("remote.server.primary.port.http")).orElseThrow(NullPointerException::new);
		
		return result;
	}
	
	
	 @Override
	public void appendSocketProperties(StringBuilder propertiesBuilder, AGServerDetails installProps) {

		 propertiesBuilder.append("remote.transport.socket.path").append("=").append(installProps.wssPath()).append("\n");
		 propertiesBuilder.append("remote.transport.http.path").append("=").append(installProps.httpPath()).append("\n");

		 // Both URLs are split as host:port. The port at index 1 is read whenever no GUI value
		 // replaces it, so a URL without a colon throws at that point.
		 String prmHttpURL[] = installProps.remotePrimaryHostHttpUrl().split(":");
		 String prmWssURL[] = installProps.remotePrimaryHostWssUrl().split(":");

		// Outside the installer UI this stays a fresh object. The wss port below then comes from
		// its getWssport or, when that is null, from the wss URL.
		AGServerDetails serverDetails = new AGServerDetails();

		 //Primary host and port( http)
		 if(AppGatewayStarter.fromInstallerUI){

			 // Installer entries take precedence: a blank hostname falls back to the URL host, and
			 // a null HTTP port falls back to the URL port.
			 serverDetails = AGInstallerGUI.getDetails();

			 propertiesBuilder.append("remote.server.primary.hostname")
			 .append("=")
			 .append( serverDetails.hostName().trim().isEmpty() ?  prmHttpURL[0] : serverDetails.hostName()  )
			 .append("\n");

			 propertiesBuilder.append("remote.server.primary.port.http")
			 .append("=") 
			 .append( serverDetails.getHttpPort() == null ?   prmHttpURL[1] : serverDetails.getHttpPort()  )
			 .append("\n");
		 }else{

			 propertiesBuilder.append("remote.server.primary.hostname").append("=").append(prmHttpURL[0]).append("\n");
			 propertiesBuilder.append("remote.server.primary.port.http").append("=").append(prmHttpURL[1]).append("\n");
		 }

		 //Primary host and port( wss)

		 if(!prmWssURL[0].equals(prmHttpURL[0])){
			 // The wss hostname is written only when it differs from the HTTP host, so
			 // "hostA:8080" with "hostA:8443" writes just port.wss=8443.
			 propertiesBuilder.append("remote.server.primary.hostname.wss").append("=").append(prmWssURL[0]).append("\n");
		 }

		 propertiesBuilder.append("remote.server.primary.port.wss")
		 .append("=")
		 .append( serverDetails.getWssport() == null ?   prmWssURL[1] : serverDetails.getWssport()  )
		 .append("\n");

		 //secondary hosts and ports (wss and http)
		 int iter = 1;
		 // wssIndex indexes the wss list and iter is the 1-based key suffix. They advance together, so
		 // the i-th HTTP URL pairs with the i-th wss URL, and the wss list needs at least as many
		 // entries.
		 int wssIndex = 0;

		 String[] secondaryWssUrls = installProps.remoteSecondaryHostWssUrls().split(",");
		 String[] secondaryHttpUrls = installProps.remoteSecondaryHostHttpUrls().split(",");
		 String secHttpURL[];
		 String secWssURL[];

		 for(String urlString:secondaryHttpUrls){

			 // Splitting an empty list gives one empty string, so no secondary entries are
			 // written. An empty entry partway through also ends the loop and drops the entries
			 // after it.
			 if(Validators.isEmptyString.test(urlString)){
				 break;
			 }

			 // Each secondary entry must be host:port; for example, "hostB:8080" gives
			 // hostname.1=hostB and port.http.1=8080 on the first pass.
			 secHttpURL = urlString.split(":");
			 secWssURL = secondaryWssUrls[wssIndex].split(":");

			 propertiesBuilder.append("remote.server.secondary.hostname.")
			 .append(iter)
			 .append("=")
			 .append(secHttpURL[0])
			 .append("\n");

			 propertiesBuilder.append("remote.server.secondary.port.http.")
			 .append(iter)
			 .append("=")
			 .append(secHttpURL[1])
			 .append("\n");

			 if(!secWssURL[0].equals(secHttpURL[0])){
				 propertiesBuilder.append("remote.server.secondary.hostname.wss.").append(prmWssURL[0]).append(iter)
				 .append("=")
				 .append(secWssURL[0])
				 .append("\n");
			 }

			 propertiesBuilder.append("remote.server.secondary.port.wss.").append(prmWssURL[0]).append(iter)
			 .append("=")
			 .append(secWssURL[1])
			 .append("\n");

			 wssIndex++;
			 iter++;

		 }


	 }

	@Override
	public String[] getPrimaryHostandPortFromProperties() {
		String[] result = new String[2];
		
		// Port comes first and hostname second. A missing wss hostname gives an empty string
		// rather than throwing, since appendSocketProperties writes it only when it differs from
		// the HTTP host.
		result[0] = Optional.ofNullable(ConfigurationProperties.getString("remote.server.primary.port.wss")).orElseThrow(NullPointerException::new);
		result[1] = Optional.ofNullable(ConfigurationProperties.getString("remote.server.primary.hostname.wss")).orElse("");
		
		return result;
	}

	@Override
	public void installConfigViaGUI(AGInstallerGUI agInstallerGUI) {

		// With no file chosen, an error is shown and nothing else happens.
		if (agInstallerGUI.installPathText.getText().equals("")) {
			JOptionPane.showMessageDialog(null,
					"Upload the configuration file to continue ",
					"Error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		try{

			// An IllegalArgumentException thrown anywhere in this block is treated below as an
			// invalid config file.
			AGServerDetails installProps = AGServerDetails.parseConfigurationString(FileUtils.nio.fileReader(agInstallerGUI.selectedFile));
			agInstallerGUI.systemPath = CommonUtils.getCurrentFileParentPath.get();

			if (Validators.isEmptyString.test(agInstallerGUI.systemPath)) {
				JOptionPane.showMessageDialog(null, "Unable to find System Path: ", "Error",
						JOptionPane.ERROR_MESSAGE);
			}

			// An HTTP URL without a colon is kept as one element, so the HTTP port field is left
			// as it was; the wss URL must still carry a port.
			String[] prmHttpURL = ( installProps.remotePrimaryHostHttpUrl().contains(":") ) ? installProps.remotePrimaryHostHttpUrl().split(":") : new String[] {installProps.remotePrimaryHostHttpUrl()};
			String[] prmWssURL = installProps.remotePrimaryHostWssUrl().split(":");

			agInstallerGUI.serverNameText.setText(prmHttpURL[0]);
			agInstallerGUI.wssportText.setText(prmWssURL[1]);
			if(prmHttpURL.length >  1) {
				agInstallerGUI.httpPortText.setText(prmHttpURL[1]);
			}

			agInstallerGUI.contentPanel.removeAll();
			agInstallerGUI.contentPanel.repaint();
			agInstallerGUI.contentPanel.revalidate();
			agInstallerGUI.contentPanel.add(agInstallerGUI.serverdetailsPanel);
			agInstallerGUI.contentPanel.repaint();
			agInstallerGUI.contentPanel.revalidate();

		}catch (IllegalArgumentException exception){

			// Yes disposes of the installer and No returns to the installation panel. Closing the
			// dialog does neither and leaves the current panel in place.
			int option = JOptionPane.showConfirmDialog(null, 
					"Invalid config file. Kindly upload the file downloaded from the PAM UI. Do you want to exit?",
					"Error", JOptionPane.YES_NO_OPTION);

			if(option == JOptionPane.YES_OPTION){
				agInstallerGUI.dispose();
			}

			if(option == JOptionPane.NO_OPTION){
				agInstallerGUI.contentPanel.removeAll();
				agInstallerGUI.contentPanel.repaint();
				agInstallerGUI.contentPanel.revalidate();
				agInstallerGUI.contentPanel.add(agInstallerGUI.installationPanel);
				agInstallerGUI.contentPanel.repaint();
				agInstallerGUI.contentPanel.revalidate();
			}


		} catch (IOException e) {

			// An IOException from reading the file is rethrown unchecked.
			throw new RuntimeException(e);

		}
	}
}
