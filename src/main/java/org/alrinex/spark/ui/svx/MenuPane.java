/*
 * Each menu button except Disconnect queues the state number of an exchange pane and shows it.
 * Disconnect leaves a notice on the connect pane and returns to state 1.
 */
package org.alrinex.spark.ui.svx;

import org.alrinex.spark.WalletClient;

/**
 * The Exchange tab's menu, shown once connected.
 */
public final class MenuPane extends XWorkPane {

	public MenuPane(WalletClient plugin, XTabManager mgr) {
		super(plugin, mgr, "Exchange menu");
		addGoButton("Buy", 3);
		addGoButton("Sell", 4);
		addGoButton("Trade", 9);
		addGoButton("Search", 5);
		addGoButton("My Offers", 6);
		addGoButton("Accept", 11);
		addButton("Disconnect", new Runnable() {
			@Override
			public void run() {
				pushDisconnect();
			}
		});
	}

	/**
	 * The state must be queued before makeTransition, which shows whatever state was queued last.
	 */
	private void addGoButton(String label, final int state) {
		addButton(label, new Runnable() {
			@Override
			public void run() {
				m_TabManager.queueTransition(state);
				m_TabManager.makeTransition();
			}
		});
	}

	/** Leave the exchange and go back to the connect screen. */
	public void pushDisconnect() {
		m_TabManager.getConnectPane().showReply("Disconnected from the exchange.");
		m_TabManager.queueTransition(1);
		m_TabManager.makeTransition();
	}
}
