/*
 * Stand-in for the Spark client program that hosts the plug-in: a window with a tabbed workspace,
 * the plug-in created and initialized in it, and shut down when the window closes.
 * Args: [userDir] (default ~/.alrinex-demo), the directory the OFS server stand-in provisioned.
 */
package org.jivesoftware.spark;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.alrinex.spark.WalletClient;

public final class SparkHost {

	private SparkHost() {
	}

	public static void main(String[] args) throws Exception {
		SparkManager.setUserDirectory(new File(args.length > 0 ? args[0]
				: System.getProperty("user.home") + File.separator + ".alrinex-demo"));
		final WalletClient plugin = new WalletClient();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				open(plugin);
			}
		});
	}

	/**
	 * Show the host window, its workspace holding the plug-in's tabs, and initialize the plug-in.
	 * Closing the window shuts the plug-in down and ends the program. Runs on the event thread.
	 *
	 * @return the window
	 */
	public static JFrame open(final WalletClient plugin) {
		JTabbedPane tabs = new JTabbedPane();
		SparkManager.setWorkspacePane(tabs);
		JFrame frame = new JFrame("Spark host stand-in");
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				plugin.shutdown();
				System.exit(0);
			}
		});
		frame.getContentPane().add(tabs);
		frame.setSize(1000, 750);
		frame.setVisible(true);
		plugin.initialize();
		return frame;
	}
}
