package com.calvodex.appgateway.server.admin;

import com.calvodex.appgateway.shared.utils.inout.FileUtils;

import java.io.File;

/**
 * The gateway's fixed settings and the paths under its home folder.
 */
public class AgProps {

	public static final String HTTP_SERVLET_PATH = "appgateway";
	/**
	 * Connect timeout of an HTTPS request, in milliseconds.
	 */
	public static final int HTTP_TRANSPORT_MAX_TIMEOUT = 30000;

	public static final int SOCKET_TRANSPORT_READER_COUNT = 2;
	public static final int SOCKET_EVENT_PROCESSOR_COUNT = 2;
	public static final int SOCKET_EVENT_DISPATCHER_COUNT = 2;
	public static final int SOCKET_LISTENERS_COUNT = 1;
	public static final int SOCKET_INCOMING_QUEUE_LIMIT = 1000;
	/**
	 * Wait after a socket connect, in milliseconds.
	 */
	public static final long SOCKET_CONNECT_WAIT_DUR = 500;
	/**
	 * Failed connects in a row after which the server shuts down.
	 */
	public static final int SOCKET_CONSECUTIVE_RETRY_COUNT = 5;

	public static final boolean SSL_ALLOW_ALL_DOMAINS = false;
	public static final boolean ALLOW_ALL_HOSTS = false;
	/**
	 * Comma-separated lists; empty for none.
	 */
	public static final String SSL_VERSION_IGNORE_LIST = "";
	public static final String SSL_VERSION_IGNORE_DOMAIN_LIST = "";

	/**
	 * The cache's putAsync and remove run on a writer thread when the system property
	 * appgateway.cache.async is true.
	 */
	public static final boolean USE_CACHE_ASYNC = Boolean.getBoolean("appgateway.cache.async");

	/**
	 * Idle time of a task pool thread, in milliseconds.
	 */
	public static final long AG_CORE_POOL_IDLE_TIMEOUT = 60000L;
	/**
	 * The pool gives up on a worker whose failed result posts pass this count.
	 */
	public static final int MAX_POST_FAILURE_RETRY = 3;

	public static final String SETTINGS_FILE_PATH = FileUtils.buildPathString(new String[]{serverHomePath(), "conf", "appgateway.properties"});
	public static final String AUTH_KEY_FILE_PATH = FileUtils.buildPathString(new String[]{serverHomePath(), "conf", "auth.key"});

	/**
	 * The system property appgateway.home, else the working folder. Its conf and data folders are
	 * made when missing.
	 */
	public static String serverHomePath() {
		String home = System.getProperty("appgateway.home", System.getProperty("user.dir"));
		new File(home, "conf").mkdirs();
		new File(home, "data").mkdirs();
		return home;
	}
}
