package com.calvodex.appgateway.server.admin;

import com.calvodex.appgateway.server.components.connection.primary.AgSocketConnector;
import com.calvodex.appgateway.server.components.core.engine.AgTaskEngine;
import com.calvodex.appgateway.server.components.core.engine.BatchPostProcessor;
import com.calvodex.appgateway.server.components.secure.AgAuthProvider;
import com.calvodex.appgateway.shared.dataobjects.AGServerDetails;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;
import com.calvodex.appgateway.shared.utils.inout.ConsoleOut;
import com.calvodex.appgateway.shared.utils.inout.FileUtils;
import com.calvodex.appgateway.shared.utils.threads.AppGatewayThreadFactory;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Main class: "install &lt;config file&gt;" installs from the file, "install" alone opens the
 * installer window, "start" runs the gateway.
 */
public class AppGatewayStarter {

	private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(AppGatewayStarter.class.getName());

	/**
	 * Seconds between two socket connect attempts.
	 */
	private static final long CONNECT_INTERVAL_SECONDS = 5;

	/**
	 * True when the install runs from the installer window, whose fields then override the file's
	 * primary host and ports.
	 */
	public static boolean fromInstallerUI;

	public static void main(String[] args) throws Exception {
		String command = args.length > 0 ? args[0] : "";
		switch (command) {
			case "install" -> {
				if (args.length > 1) {
					install(new File(args[1]));
					ConsoleOut.println("Installation completed.");
				} else {
					fromInstallerUI = true;
					new AGInstallerGUI();
				}
			}
			case "start" -> start();
			default -> ConsoleOut.println("Usage: install [config file] | start");
		}
	}

	/**
	 * Writes the settings file from the server's configuration file, through the AGConfig in use,
	 * then gets the gateway's auth token from the server.
	 */
	public static void install(File configFile) throws Exception {
		AGServerDetails details = AGServerDetails.parseConfigurationString(FileUtils.nio.fileReader(configFile));
		writeSettings(details);
		AgAuthProvider.getInstance().onInstall(details);
	}

	/**
	 * The settings file, as the AGConfig in use writes it.
	 */
	static void writeSettings(AGServerDetails details) throws IOException {
		StringBuilder settings = new StringBuilder();
		AgModules.CONFIG.appendHttpsProperties(settings, details);
		AgModules.CONFIG.appendSocketProperties(settings, details);
		FileUtils.io.fileWriter(new File(AgProps.SETTINGS_FILE_PATH), false, writeStream -> {
			try {
				writeStream.write(settings.toString().getBytes(StandardCharsets.UTF_8));
			} catch (IOException exception) {
				throw new UncheckedIOException(exception);
			}
		});
	}

	/**
	 * Loads the engine and the batch result daemon, then keeps the socket connected: tryConnect
	 * returns at once while connected and shuts the server down after too many failures.
	 */
	private static void start() throws Exception {
		AgTaskEngine.loadEngine();
		BatchPostProcessor.getInstance().scheduleBatchProcessorDaemon();
		Executors.newSingleThreadScheduledExecutor(AppGatewayThreadFactory.getInstance("socket-connector"))
				.scheduleWithFixedDelay(() -> {
					// A throw would end the schedule, so it is logged instead.
					try {
						AgSocketConnector.tryConnect();
					} catch (Throwable throwable) {
						LOGGER.exception(throwable);
					}
				}, 0, CONNECT_INTERVAL_SECONDS, TimeUnit.SECONDS);
	}
}
