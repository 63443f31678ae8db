/*
 * Checks plugin start-up twice over: for the rig's plugin, which is already logged in, and for
 * fresh plugins started in an empty temporary user directory. The fresh plugins must add no
 * workspace tabs, whether they have no settings file or a login the server rejects.
 */
package org.alrinex.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.JTabbedPane;

import org.jivesoftware.spark.SparkManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class StartupTest {

	@BeforeClass
	public static void startRig() throws Exception {
		TestRig.start();
	}

	@AfterClass
	public static void stopRig() throws Exception {
		TestRig.stop();
	}

	@Test
	public void pluginLogsInOverTlsAndShowsItsTabs() {
		assertTrue(TestRig.plugin.getOFSConnection().isAuthenticated());
		assertTrue(TestRig.plugin.getOFSConnection().isSecureConnection());
		JTabbedPane tabs = SparkManager.getWorkspacePane();
		// Exactly three tabs are shown, in this order.
		assertEquals(3, tabs.getTabCount());
		assertEquals("Wallet", tabs.getTitleAt(0));
		assertEquals("Exchange", tabs.getTitleAt(1));
		assertEquals("Marketplace", tabs.getTitleAt(2));
	}

	@Test
	public void noTabsWithoutSettingsOrWithRejectedLogin() throws Exception {
		File dir = Files.createTempDirectory("alrinex-nologin").toFile();
		Properties settings = new Properties();
		// The rig's settings are copied with a wrong password, so that only the login itself
		// fails.
		FileInputStream in = new FileInputStream(new File(TestRig.userDir, WalletClient.M_SettingsFile));
		settings.load(in);
		in.close();
		settings.setProperty("xmpp.password", "wrong");
		JTabbedPane tabs = SparkManager.getWorkspacePane();
		try {
			// Fresh plugins read this directory; the finally block points the host back at the
			// rig's directory.
			SparkManager.setUserDirectory(dir);
			WalletClient noSettings = new WalletClient();
			noSettings.initialize();
			// With no settings file, no connection is created.
			assertNull(noSettings.getOFSConnection());

			FileOutputStream out = new FileOutputStream(new File(dir, WalletClient.M_SettingsFile));
			settings.store(out, null);
			out.close();
			WalletClient rejected = new WalletClient();
			rejected.initialize();
			// A connection exists but is not authenticated; it is then closed so that it does not
			// stay open.
			assertFalse(rejected.getOFSConnection().isAuthenticated());
			rejected.getOFSConnection().disconnect();
			// The count is still the rig plugin's three, so neither fresh plugin added tabs.
			assertEquals(3, tabs.getTabCount());
		}
		finally {
			SparkManager.setUserDirectory(TestRig.userDir);
		}
	}
}
