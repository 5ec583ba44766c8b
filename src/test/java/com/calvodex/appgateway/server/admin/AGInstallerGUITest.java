/*
 * Drives the installer window end to end. StandInGateway starts a command server and supplies its
 * configuration file, and the test clicks Next and Install on the Swing event thread. It then
 * polls the progress label until its text no longer starts with Installing, and finally checks the
 * written settings file, the auth key file and the server's report that a token was issued.
 */
package com.calvodex.appgateway.server.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import standin.commandserver.StandInCommandServer;

/**
 * The installer window against the stand-in command server: Next fills the server details from
 * the configuration file, Install writes the settings with the edited wss port and gets the auth
 * token. Runs under a display (xvfb-run).
 */
class AGInstallerGUITest {

	@Test
	void nextThenInstallWritesTheEditedSettings() throws Exception {
		StandInGateway.startServer("[]");
		StandInCommandServer server = StandInGateway.server;
		AGInstallerGUI window = null;
		try {
			Path configFile = StandInGateway.configFile();
			AppGatewayStarter.fromInstallerUI = true;

			window = onEdt(AGInstallerGUI::new);
			AGInstallerGUI gui = window;
			onEdt(() -> {
				gui.selectedFile = configFile.toFile();
				gui.installPathText.setText(configFile.toString());
				button(gui.installationPanel, "Next").doClick();
				return null;
			});
			assertEquals("localhost", onEdt(gui.serverNameText::getText));
			assertEquals(String.valueOf(server.httpsPort()), onEdt(gui.httpPortText::getText));
			assertEquals(String.valueOf(server.wssPort()), onEdt(gui.wssportText::getText));
			assertSame(gui.serverdetailsPanel, onEdt(() -> gui.contentPanel.getComponent(0)));

			// Uses the port plus one, so the assertion on the settings file proves that the edited
			// field, not the configuration file's value, was written.
			String changedWssPort = String.valueOf(server.wssPort() + 1);
			onEdt(() -> {
				gui.wssportText.setText(changedWssPort);
				button(gui.serverdetailsPanel, "Install").doClick();
				return null;
			});
			JLabel outcome = (JLabel) gui.progressPanel.getComponent(0);
			// The label is polled every 100 ms for up to 30 seconds; once the deadline passes the
			// loop stops, and the assertion below reports whatever text is left.
			long deadline = System.currentTimeMillis() + 30000;
			while (onEdt(outcome::getText).startsWith("Installing") && System.currentTimeMillis() < deadline) {
				Thread.sleep(100);
			}
			assertEquals("Installation completed.", onEdt(outcome::getText));

			Properties settings = new Properties();
			try (FileReader reader = new FileReader(AgProps.SETTINGS_FILE_PATH)) {
				settings.load(reader);
			}
			assertEquals(changedWssPort, settings.getProperty("remote.server.primary.port.wss"));
			assertTrue(Files.exists(Path.of(AgProps.AUTH_KEY_FILE_PATH)));
			StandInGateway.await("TOKEN issued");
		} finally {
			// Disposes of the window and stops the server even when an assertion fails.
			if (window != null) {
				window.dispose();
			}
			server.stop();
		}
	}

	/**
	 * Runs the call on the event dispatch thread and waits for it. Because the Runnable cannot
	 * throw checked exceptions, the value and any exception are passed out through one-element
	 * arrays, and the exception is rethrown on the caller's thread.
	 */
	private static <T> T onEdt(Callable<T> call) throws Exception {
		Object[] result = new Object[1];
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = call.call();
			} catch (Exception exception) {
				failure[0] = exception;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	/**
	 * Searches only the container's direct children, not nested panels, and throws
	 * IllegalStateException when no button has exactly that text.
	 */
	private static AbstractButton button(Container container, String text) {
		for (Component component : container.getComponents()) {
			if (component instanceof AbstractButton button && text.equals(button.getText())) {
				return button;
			}
		}
		throw new IllegalStateException("no button " + text);
	}
}
