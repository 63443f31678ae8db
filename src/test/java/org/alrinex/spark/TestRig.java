package org.alrinex.spark;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.alrinex.stub.ofs.OfsServer;
import org.jivesoftware.spark.SparkHost;
import org.jivesoftware.spark.SparkManager;

/**
 * Runs the plug-in as the host does, in a window under the display of the tests, against the OFS
 * server stand-in provisioned into a fresh user directory.
 */
public final class TestRig {

	public static File userDir;
	public static OfsServer server;
	public static WalletClient plugin;
	public static JFrame frame;

	private TestRig() {
	}

	public static void start() throws Exception {
		userDir = Files.createTempDirectory("alrinex-test").toFile();
		ServerSocket probe = new ServerSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		server = OfsServer.start(userDir, port);
		SparkManager.setUserDirectory(userDir);
		plugin = new WalletClient();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame = SparkHost.open(plugin);
			}
		});
		if (plugin.getOFSConnection() == null || !plugin.getOFSConnection().isAuthenticated()) {
			throw new IllegalStateException("The plug-in did not log in to the OFS server stand-in on port " + port);
		}
	}

	/**
	 * Poll the condition every 100 ms.
	 *
	 * @return true once the condition holds, false when ms have passed without it
	 */
	public static boolean waitFor(Callable<Boolean> condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(100);
		}
		return true;
	}

	/**
	 * Dispose every open dialog (message boxes included).
	 *
	 * @return for each dialog its title and the texts of its labels and text fields, one a line
	 */
	public static List<String> closeDialogs() throws Exception {
		final List<String> texts = new ArrayList<String>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) {
						StringBuilder text = new StringBuilder(((JDialog) w).getTitle());
						collectTexts(w, text);
						texts.add(text.toString());
						w.dispose();
					}
				}
			}
		});
		return texts;
	}

	private static void collectTexts(Container c, StringBuilder text) {
		for (Component child : c.getComponents()) {
			if (child instanceof JLabel && ((JLabel) child).getText() != null) {
				text.append('\n').append(((JLabel) child).getText());
			}
			else if (child instanceof JTextComponent) {
				text.append('\n').append(((JTextComponent) child).getText());
			}
			else if (child instanceof Container) {
				collectTexts((Container) child, text);
			}
		}
	}

	public static void stop() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				plugin.shutdown();
				frame.dispose();
			}
		});
		server.stop();
	}
}
