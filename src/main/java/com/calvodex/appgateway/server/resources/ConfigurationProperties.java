package com.calvodex.appgateway.server.resources;

import com.calvodex.appgateway.server.admin.AgProps;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;
import com.calvodex.appgateway.shared.utils.inout.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The gateway settings file (AgProps.SETTINGS_FILE_PATH): one key=value line per setting, as the
 * AGConfig classes write it at install. The file is read once, when a value is first asked for; a
 * missing key gives null.
 */
public class ConfigurationProperties {

	private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(ConfigurationProperties.class.getName());

	private static Map<String, String> properties;

	public static String getString(String key) {
		return properties().get(key);
	}

	private static synchronized Map<String, String> properties() {
		if (properties == null) {
			properties = load();
		}
		return properties;
	}

	/**
	 * The value is everything after the first "=", so "host:port" values stay whole. Lines
	 * without "=" are skipped. An unreadable file gives no settings.
	 */
	private static Map<String, String> load() {
		Map<String, String> values = new HashMap<>();
		File settingsFile = new File(AgProps.SETTINGS_FILE_PATH);
		try {
			for (String line : FileUtils.nio.fileReader(settingsFile).split("\\R")) {
				int separator = line.indexOf('=');
				if (separator > 0) {
					values.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
				}
			}
		} catch (IOException exception) {
			LOGGER.exception(exception, "Unable to read the settings file " + settingsFile.getPath());
		}
		return values;
	}
}
