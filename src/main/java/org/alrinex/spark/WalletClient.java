/*
 * Sets up and tears down the plug-in as a whole. initialize reads the settings file from the Spark
 * user directory and builds the secrets, preferences and session state from it. It then registers
 * the reply parsers, logs in to the OFS server over a TLS-only connection, attaches the two
 * message listeners with their filters, loads the spent-token cache and adds the Wallet, Exchange
 * and Marketplace tabs to the workspace. The other parts reach all of these through the getters,
 * which return null for whatever initialize did not get to build. shutdown closes registered
 * popups, purges spent tokens and disconnects.
 */
package org.alrinex.spark;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.spark.SparkManager;
import org.jivesoftware.spark.plugin.Plugin;
import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.ui.svm.MTabManager;
import org.alrinex.spark.ui.svm.abc.ATabManager;
import org.alrinex.spark.ui.svx.XTabManager;
import org.alrinex.spark.ui.wallet.WTabManager;

/**
 * The plug-in: it reads the settings, connects to the OFS server, and joins the listeners and
 * the wallet, exchange and marketplace tabs.
 */
public class WalletClient implements Plugin {

	/** Name of the settings file in the Spark user directory. */
	public static final String M_SettingsFile = "alrinex.properties";

	public Color m_LabelBackColor = new Color(238, 238, 238);

	private Properties m_Settings;
	private VsSecrets m_Secrets;
	private UserPreferences m_Prefs;
	private VscState m_State;
	private XMPPConnection m_Connection;
	private long m_Timeout;
	private SVMListener m_SVMListener;
	private SVXListener m_SVXListener;
	private PacketFilter m_SVMMsgFilter;
	private PacketFilter m_SVXMsgFilter;
	private SpentTokenCache m_SpentTokens;
	private WebListener m_WebListener;
	private WTabManager m_WalletTabManager;
	private XTabManager m_ExchangeTabManager;
	private ATabManager m_MarketplaceTabManager;
	/**
	 * Popups added with registerPopup, which shutdown disposes together.
	 */
	private ArrayList<JFrame> m_Popups = new ArrayList<JFrame>();

	public void initialize() {
		m_Settings = new Properties();
		File setFile = new File(getSparkUserHome(), M_SettingsFile);
		InputStream in = null;
		try {
			in = new FileInputStream(setFile);
			m_Settings.load(in);
		}
		catch (IOException ioe) {
			Log.error("Unable to read the settings " + setFile, ioe);
			// A missing or unreadable settings file stops initialize here, so the secrets,
			// preferences, state, connection, listeners and tabs all stay null.
			return;
		}
		finally {
			try {
				if (in != null) {
					in.close();
				}
			}
			catch (IOException ioe) { }
		}
		m_Secrets = new VsSecrets(m_Settings);
		m_Prefs = new UserPreferences(m_Settings);
		m_State = new VscState();
		// Defaults to 15000 ms; a value that is not a whole number throws NumberFormatException
		// out of initialize.
		m_Timeout = Long.parseLong(m_Settings.getProperty("timeout.ms", "15000"));

		// Replies are parsed into these classes through their bean properties
		ProviderManager pm = ProviderManager.getInstance();
		// Registered before connecting, so that replies and messages received after login are
		// already parsed into these classes.
		pm.addIQProvider(SVGSVMIQ.M_ElementName, SVGSVMIQ.M_Namespace, SVGSVMIQ.class);
		pm.addIQProvider(SVGSVXIQ.M_ElementName, SVGSVXIQ.M_Namespace, SVGSVXIQ.class);
		pm.addIQProvider(OFSMessage.M_ElementName, OFSMessage.M_Namespace, OFSMessage.class);
		pm.addExtensionProvider(SVGSVMMessage.M_ElementName, SVGSVMMessage.M_Namespace, SVGSVMMessage.class);
		pm.addExtensionProvider(SVGSVXMessage.M_ElementName, SVGSVXMessage.M_Namespace, SVGSVXMessage.class);

		ConnectionConfiguration config = new ConnectionConfiguration(m_Settings.getProperty("server.host"),
				Integer.parseInt(m_Settings.getProperty("server.port", "5222")),
				m_Settings.getProperty("server.domain"));
		// SecurityMode.required makes the connection fail unless TLS is negotiated. The server
		// certificate is checked against the JKS truststore named in the settings.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		config.setTruststorePath(m_Settings.getProperty("truststore.path"));
		config.setTruststorePassword(m_Settings.getProperty("truststore.password"));
		config.setTruststoreType("JKS");
		m_Connection = new XMPPConnection(config);
		try {
			m_Connection.connect();
			m_Connection.login(m_Settings.getProperty("xmpp.user"), m_Settings.getProperty("xmpp.password"), "spark");
		}
		catch (XMPPException xe) {
			// On a connect or login failure the connection is closed and initialize stops, leaving
			// the listeners, the spent-token cache and the tabs null.
			Log.error("Unable to log in to the OFS server", xe);
			m_Connection.disconnect();
			return;
		}

		m_SVMMsgFilter = new PacketExtensionFilter(SVGSVMMessage.M_ElementName, SVGSVMMessage.M_Namespace);
		m_SVXMsgFilter = new PacketExtensionFilter(SVGSVXMessage.M_ElementName, SVGSVXMessage.M_Namespace);
		// Each listener receives only packets that carry the matching extension element and
		// namespace; the SVM listener is an ABCListener.
		m_SVMListener = new ABCListener(this);
		m_SVXListener = new SVXListener(this);
		m_Connection.addPacketListener(m_SVMListener, m_SVMMsgFilter);
		m_Connection.addPacketListener(m_SVXListener, m_SVXMsgFilter);

		m_SpentTokens = new SpentTokenCache(this);
		// An incomplete cache read is only logged, and setup carries on.
		if (!m_SpentTokens.initSpentTokens()) {
			Log.error("Spent tokens cache was not read completely");
		}
		m_WebListener = new WebListener();

		m_WalletTabManager = new WTabManager(this);
		m_ExchangeTabManager = new XTabManager(this);
		m_MarketplaceTabManager = new ATabManager(this);
		JTabbedPane tabs = SparkManager.getWorkspacePane();
		tabs.addTab("Wallet", m_WalletTabManager);
		tabs.addTab("Exchange", m_ExchangeTabManager);
		tabs.addTab("Marketplace", m_MarketplaceTabManager);

		m_WalletTabManager.queryDHTrecords(false);
	}

	public void shutdown() {
		// Iterates over a copy, so a popup whose disposal calls deregisterPopup cannot break the
		// loop with a ConcurrentModificationException.
		for (JFrame popup : new ArrayList<JFrame>(m_Popups)) {
			popup.dispose();
		}
		m_Popups.clear();
		// The null checks cover an initialize that stopped early. A failed purge is only logged,
		// and the connection is still closed.
		if (m_SpentTokens != null && !m_SpentTokens.purgeSpentTokens()) {
			Log.error("Spent tokens not purged at logout");
		}
		if (m_Connection != null) {
			m_Connection.disconnect();
		}
	}

	public VsSecrets getLoginSecrets() {
		return m_Secrets;
	}

	public UserPreferences getUserPreferences() {
		return m_Prefs;
	}

	/**
	 * @return every setting of the settings file
	 */
	public Properties getSettings() {
		return m_Settings;
	}

	public VscState getVscState() {
		return m_State;
	}

	public XMPPConnection getOFSConnection() {
		return m_Connection;
	}

	/**
	 * @return how long a request waits for its reply, in milliseconds
	 */
	public long getTimeout() {
		return m_Timeout;
	}

	public SVMListener getSVMListener() {
		return m_SVMListener;
	}

	public SVXListener getSVXListener() {
		return m_SVXListener;
	}

	public PacketFilter getSVMMsgFilter() {
		return m_SVMMsgFilter;
	}

	public PacketFilter getSVXMsgFilter() {
		return m_SVXMsgFilter;
	}

	public SpentTokenCache getSpentTokenCache() {
		return m_SpentTokens;
	}

	public WebListener getWebListener() {
		return m_WebListener;
	}

	/**
	 * Returns the marketplace manager typed as MTabManager, which ATabManager extends or
	 * implements.
	 */
	public MTabManager getMarketplaceTabManager() {
		return m_MarketplaceTabManager;
	}

	public XTabManager getExchangeTabManager() {
		return m_ExchangeTabManager;
	}

	public WTabManager getWalletTabManager() {
		return m_WalletTabManager;
	}

	public String getSparkUserHome() {
		return SparkManager.getUserDirectory().getAbsolutePath();
	}

	/**
	 * Bring one of the plug-in's tabs to the front.
	 */
	public void setSelectedTab(Component tab) {
		JTabbedPane tabs = SparkManager.getWorkspacePane();
		// indexOfComponent gives -1 for a component that is not in the workspace pane, and then
		// nothing is selected.
		if (tabs.indexOfComponent(tab) >= 0) {
			tabs.setSelectedComponent(tab);
		}
	}

	/** Keep a popup window so that it is closed with the plug-in. */
	public void registerPopup(JFrame popup) {
		// Null and an already registered popup are ignored, so shutdown disposes each popup at
		// most once.
		if (popup != null && !m_Popups.contains(popup)) {
			m_Popups.add(popup);
		}
	}

	public void deregisterPopup(JFrame popup) {
		// Removing a popup that was never registered changes nothing.
		m_Popups.remove(popup);
	}
}
