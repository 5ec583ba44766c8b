package com.calvodex.appgateway.server.admin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.commandserver.StandInCommandServer;

/**
 * Test helper: a gateway home in a temp folder, the stand-in command server on a tasks file and
 * the gateway installed against it, as the README runs them. Surefire gives each test class its
 * own JVM, so each class has one gateway.
 */
public final class StandInGateway {

	public static final String ONE_TIME_TOKEN = "test-one-time-token";
	public static final Path HOME;
	public static StandInCommandServer server;
	private static final List<String> LINES = new CopyOnWriteArrayList<>();

	static {
		try {
			HOME = Files.createTempDirectory("ag-home");
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
		System.setProperty("appgateway.home", HOME.toString());
	}

	private StandInGateway() {
	}

	/**
	 * Starts the stand-in on these tasks and installs the gateway against it.
	 */
	public static void install(String tasksJson) throws Exception {
		startServer(tasksJson);
		AppGatewayStarter.install(configFile().toFile());
	}

	public static void startServer(String tasksJson) throws Exception {
		Path tasksFile = Files.writeString(HOME.resolve("tasks.json"), new JSONObject()
				.put("oneTimeToken", ONE_TIME_TOKEN).put("tasks", new JSONArray(tasksJson)).toString());
		server = StandInCommandServer.start(tasksFile, 0, 0);
		Thread collector = new Thread(() -> {
			try {
				while (true) {
					LINES.add(server.lines().take());
				}
			} catch (InterruptedException exception) {
				Thread.currentThread().interrupt();
			}
		});
		collector.setDaemon(true);
		collector.start();
	}

	/**
	 * The server's configuration file; 127.0.0.1 is the same server under a second name.
	 */
	public static Path configFile() throws IOException {
		return Files.writeString(HOME.resolve("gateway-config.json"), new JSONObject()
				.put("remotePrimaryHostHttpUrl", "localhost:" + server.httpsPort())
				.put("remotePrimaryHostWssUrl", "localhost:" + server.wssPort())
				.put("remoteSecondaryHostHttpUrls", "127.0.0.1:" + server.httpsPort())
				.put("remoteSecondaryHostWssUrls", "127.0.0.1:" + server.wssPort())
				.put("httpPath", "appgateway").put("wssPath", "wsconnect")
				.put("oneTimeToken", ONE_TIME_TOKEN).toString());
	}

	public static void start() throws Exception {
		AppGatewayStarter.main(new String[]{"start"});
	}

	public static int lineCount() {
		return LINES.size();
	}

	public static List<String> linesFrom(int from) {
		return LINES.subList(from, LINES.size());
	}

	/**
	 * Waits up to 60 s for a stand-in line, at index from or later, that starts with the prefix
	 * and holds every part; gives its index.
	 */
	public static int awaitIndex(int from, String prefix, String... parts) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < deadline) {
			for (int i = from; i < LINES.size(); i++) {
				String line = LINES.get(i);
				if (line.startsWith(prefix) && Arrays.stream(parts).allMatch(line::contains)) {
					return i;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No line " + prefix + " " + Arrays.toString(parts) + " in " + linesFrom(from));
	}

	public static String await(String prefix, String... parts) throws InterruptedException {
		return LINES.get(awaitIndex(0, prefix, parts));
	}

	/**
	 * The agTaskState codes the stand-in received for a task, in order.
	 */
	public static List<Integer> states(long taskId) {
		List<Integer> states = new ArrayList<>();
		for (String line : LINES) {
			if (line.startsWith("STATUS UPDATE_STATUS ")) {
				JSONObject data = new JSONObject(line.substring("STATUS UPDATE_STATUS ".length()));
				if (data.getLong("taskId") == taskId) {
					states.add(data.getInt("agTaskState"));
				}
			}
		}
		return states;
	}
}
