package org.alrinex.spark.ui.svx;

import org.alrinex.spark.SVXBlock;
import org.alrinex.spark.SVXClientBlock;
import org.alrinex.spark.WalletClient;

/**
 * The Exchange tab's first screen: it asks the exchange for its configuration.
 */
public final class ConnectPane extends XWorkPane {

	private String m_EscrowVs = "";

	public ConnectPane(WalletClient plugin, XTabManager mgr) {
		super(plugin, mgr, "Connect to the exchange");
		addButton("Connect", new Runnable() {
			@Override
			public void run() {
				SVXClientBlock cBlock = new SVXClientBlock();
				cBlock.setOpcode("REQ_discover_config");
				showReply("Connecting to SVX " + m_Plugin.getLoginSecrets().getSVXId() + " ...");
				send(cBlock);
			}
		});
	}

	/** @return the exchange's escrow wallet, where payments to it go */
	public String getEscrowVs() {
		return m_EscrowVs;
	}

	/**
	 * Record the REP_config reply. On success SVXListener moves on to the menu.
	 *
	 * @param config -- the reply from SVX, already decoded
	 */
	public void processConfigReply(SVXBlock config) {
		if (!replyOk(config, "connect")) {
			return;
		}
		m_EscrowVs = config.getEscrowVs();
		m_TabManager.getMenuPane().showReply("Connected to SVX " + m_Plugin.getLoginSecrets().getSVXId()
				+ ".\nAssets traded: " + config.getAssets());
	}
}
