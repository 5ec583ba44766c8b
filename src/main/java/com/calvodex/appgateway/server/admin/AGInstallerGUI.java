/*
 * Builds a Swing installer window that swaps three panels in one content pane: the file row, the
 * server details and a progress label. The constructor lays out rows with addRow, shows the file
 * panel first and records itself in openWindow, which the static getDetails reads to turn the
 * detail fields into an AGServerDetails. Install swaps in the progress panel and runs
 * AppGatewayStarter.install on a SwingWorker, reporting the outcome on the label.
 */
package com.calvodex.appgateway.server.admin;

import com.calvodex.appgateway.shared.dataobjects.AGServerDetails;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;
import com.calvodex.appgateway.shared.utils.Validators;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

/**
 * The installer window. The first panel chooses the server's configuration file, the AGConfig in
 * use fills the server details panel from it, and Install runs the install routine while the
 * progress panel tells how it goes.
 */
public class AGInstallerGUI extends JFrame {

	private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(AGInstallerGUI.class.getName());

	/** The open window, whose fields getDetails() reads. */
	private static volatile AGInstallerGUI openWindow;

	public JPanel contentPanel = new JPanel(new BorderLayout());
	public JPanel installationPanel = new JPanel(new GridBagLayout());
	public JPanel serverdetailsPanel = new JPanel(new GridBagLayout());
	public JPanel progressPanel = new JPanel(new BorderLayout());

	public JTextField installPathText = new JTextField(30);
	public JTextField serverNameText = new JTextField(20);
	public JTextField httpPortText = new JTextField(20);
	public JTextField wssportText = new JTextField(20);

	public File selectedFile;
	public String systemPath;

	private final JLabel progressLabel = new JLabel("", SwingConstants.CENTER);

	public AGInstallerGUI() {
		super("AppGateway Installer");

		// Only Browse sets the path text, so it always matches selectedFile.
		installPathText.setEditable(false);
		JButton browseButton = new JButton("Browse");
		browseButton.addActionListener(e -> chooseFile());
		JButton nextButton = new JButton("Next");
		// Hands this window to the AGConfig in use, which decides what Next does.
		nextButton.addActionListener(e -> AgModules.CONFIG.installConfigViaGUI(this));
		addRow(installationPanel, 0, new JLabel("Configuration file"), installPathText, browseButton);
		addRow(installationPanel, 1, new JLabel(), new JLabel(), nextButton);

		JButton installButton = new JButton("Install");
		// Reads selectedFile when the button is clicked, not when the button is built.
		installButton.addActionListener(e -> installConfig(selectedFile));
		addRow(serverdetailsPanel, 0, new JLabel("Server name"), serverNameText);
		addRow(serverdetailsPanel, 1, new JLabel("HTTPS port"), httpPortText);
		addRow(serverdetailsPanel, 2, new JLabel("WSS port"), wssportText);
		addRow(serverdetailsPanel, 3, new JLabel(), installButton);

		progressPanel.add(progressLabel, BorderLayout.CENTER);

		contentPanel.add(installationPanel);
		setContentPane(contentPanel);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(600, 240);
		setLocationRelativeTo(null);
		// Set before the window becomes visible, so getDetails can already find it once any button
		// can be pressed.
		openWindow = this;
		setVisible(true);
	}

	/**
	 * Runs the install routine off the event thread and shows its outcome in the progress panel.
	 */
	public void installConfig(File configFile) {
		showPanel(progressPanel);
		progressLabel.setText("Installing from " + configFile + " ...");

		new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				AppGatewayStarter.install(configFile);
				return null;
			}

			@Override
			protected void done() {
				// done runs on the event dispatch thread. get() rethrows a failure from
				// doInBackground wrapped in ExecutionException, and its cause is unwrapped for the
				// log and the label. A null message falls back to the throwable's own toString.
				try {
					get();
					progressLabel.setText("Installation completed.");
				} catch (InterruptedException | ExecutionException e) {
					Throwable cause = (e instanceof ExecutionException) ? e.getCause() : e;
					LOGGER.exception(cause, "Installation failed");
					progressLabel.setText("Installation failed: " + (cause.getMessage() != null ? cause.getMessage() : cause));
				}
			}
		}.execute();
	}

	/**
	 * The server details as the open window's fields give them; a blank port is null.
	 */
	public static AGServerDetails getDetails() {
		// Whichever window the constructor built last.
		AGInstallerGUI window = openWindow;
		return new AGServerDetails(window.serverNameText.getText().trim(), port(window.httpPortText), port(window.wssportText));
	}

	private static Integer port(JTextField field) {
		String text = field.getText();
		// Text that the isEmptyString test accepts gives null. Otherwise the trimmed text is
		// parsed, so " 8443 " gives 8443, and non-numeric text makes Integer.valueOf throw
		// NumberFormatException.
		return Validators.isEmptyString.test(text) ? null : Integer.valueOf(text.trim());
	}

	private void chooseFile() {
		JFileChooser chooser = new JFileChooser();
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			selectedFile = chooser.getSelectedFile();
			installPathText.setText(selectedFile.getAbsolutePath());
		}
	}

	private void showPanel(JPanel panel) {
		contentPanel.removeAll();
		contentPanel.add(panel);
		// Swapping children after the frame is shown needs revalidate to lay out the new panel and
		// repaint to clear the old one's pixels.
		contentPanel.revalidate();
		contentPanel.repaint();
	}

	private static void addRow(JPanel panel, int row, JComponent... components) {
		// gridx is left as RELATIVE, so each component lands in the next column of the row. For
		// example, row 1 of the installation panel puts two empty labels in columns 0 and 1,
		// pushing Next under Browse in column 2. Reusing one constraints object is fine because
		// GridBagLayout copies it on each add.
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridy = row;
		constraints.insets = new Insets(4, 4, 4, 4);
		constraints.anchor = GridBagConstraints.WEST;
		for (JComponent component : components) {
			panel.add(component, constraints);
		}
	}
}
