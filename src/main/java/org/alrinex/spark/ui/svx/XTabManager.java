/*
 * Card-layout panel of the Exchange tab that holds one pane per state and shows one at a time,
 * with each card named by its state number. Panes change screen by calling queueTransition and
 * then makeTransition. makeTransition copies the queued state into the current one and shows that
 * card on the event thread. The panel also hands escrow payments to the Wallet tab and shows
 * message dialogs for the panes.
 */
package org.alrinex.spark.ui.svx;

import java.awt.CardLayout;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.alrinex.spark.WalletClient;
import org.alrinex.spark.WebMessage;
import org.alrinex.spark.XMLVoucher;
import org.alrinex.spark.ui.wallet.WTabManager;

/**
 * The Exchange tab. It shows one of its panes at a time: 1 connect, 2 menu, 3 buy, 4 sell,
 * 5 search, 6 my offers, 9 trade (enter an offer), 11 accept an offer.
 */
public final class XTabManager extends JPanel {

	private WalletClient m_Plugin;
	private CardLayout m_Cards;
	private ConnectPane m_ConnectPane;
	private MenuPane m_MenuPane;
	private BuyPane m_BuyPane;
	private SellPane m_SellPane;
	private SearchPane m_SearchPane;
	private OffersPane m_OffersPane;
	private TradePane m_TradePane;
	private AcceptPane m_AcceptPane;
	/**
	 * Set by queueTransition; it takes effect only on the next makeTransition.
	 */
	private int m_NextState;
	private int m_CurrentState;

	public XTabManager(WalletClient plugin) {
		m_Plugin = plugin;
		m_Cards = new CardLayout();
		setLayout(m_Cards);
		m_ConnectPane = new ConnectPane(plugin, this);
		m_MenuPane = new MenuPane(plugin, this);
		m_BuyPane = new BuyPane(plugin, this);
		m_SellPane = new SellPane(plugin, this);
		m_SearchPane = new SearchPane(plugin, this);
		m_OffersPane = new OffersPane(plugin, this);
		m_TradePane = new TradePane(plugin, this);
		m_AcceptPane = new AcceptPane(plugin, this);
		// Card names are the state numbers as strings, matching Integer.toString in
		// makeTransition. A number with no card changes m_CurrentState but leaves the shown pane
		// as it was.
		add(m_ConnectPane, "1");
		add(m_MenuPane, "2");
		add(m_BuyPane, "3");
		add(m_SellPane, "4");
		add(m_SearchPane, "5");
		add(m_OffersPane, "6");
		add(m_TradePane, "9");
		add(m_AcceptPane, "11");
		// The tab opens on the connect pane.
		queueTransition(1);
		makeTransition();
	}

	public ConnectPane getConnectPane() { return m_ConnectPane; }

	public MenuPane getMenuPane() { return m_MenuPane; }

	public BuyPane getBuyPane() { return m_BuyPane; }

	public SellPane getSellPane() { return m_SellPane; }

	public SearchPane getSearchPane() { return m_SearchPane; }

	public OffersPane getOffersPane() { return m_OffersPane; }

	public TradePane getTradePane() { return m_TradePane; }

	public AcceptPane getAcceptPane() { return m_AcceptPane; }

	public void queueTransition(int state) { m_NextState = state; }

	public int getCurrentState() { return m_CurrentState; }

	/** Show the pane of the queued state (on the event thread). */
	public void makeTransition() {
		// The current state changes at once, even when the card itself is shown later through
		// invokeLater.
		m_CurrentState = m_NextState;
		final String card = Integer.toString(m_CurrentState);
		Runnable show = new Runnable() {
			@Override
			public void run() {
				m_Cards.show(XTabManager.this, card);
			}
		};
		// On the event thread the card is shown at once; from any other thread it is queued, so
		// Swing is touched only on the event thread.
		if (SwingUtilities.isEventDispatchThread())
			show.run();
		else
			SwingUtilities.invokeLater(show);
	}

	/**
	 * Hand a payment to the exchange's escrow wallet to the Wallet tab, as an ABC deposit does.
	 *
	 * @param asset -- the asset to pay
	 * @param qty -- the amount to pay
	 */
	public void payEscrow(final String asset, double qty) {
		final WTabManager wtm = m_Plugin.getWalletTabManager();
		final WebMessage webPass = new WebMessage();
		webPass.setAmount(qty);
		// The payee is the escrow wallet that the connect pane recorded from the exchange's
		// configuration reply.
		webPass.setVSnumber(m_ConnectPane.getEscrowVs());
		webPass.setIssuer(asset);
		webPass.setCurrency(XMLVoucher.getDisplayUnits(asset));
		webPass.setDecoded(true);
		// On the event thread, in this order: register the message, select it on the payment pane,
		// select the asset's issuer, then queue Wallet state 22, bring the Wallet tab forward and
		// show it.
		Runnable goPay = new Runnable() {
			@Override
			public void run() {
				m_Plugin.getWebListener().addWebMessage(webPass);
				wtm.getPaymentPane().setSelectedSiteMsg(webPass);
				wtm.getHomePane().getVoucherModel().selectIssuer(asset);
				wtm.queueTransition(22);
				m_Plugin.setSelectedTab(wtm);
				wtm.makeTransition();
			}
		};
		SwingUtilities.invokeLater(goPay);
	}

	public void showInfo(String msg) {
		showDialog(msg, "Exchange Notice", JOptionPane.INFORMATION_MESSAGE);
	}

	public void showWarning(String msg) {
		showDialog(msg, "Exchange Warning", JOptionPane.WARNING_MESSAGE);
	}

	public void showError(String msg) {
		showDialog(msg, "Exchange Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Gives a two-line message, "Error: what" over "Reason: why".
	 */
	public void showError(String what, String why) {
		showDialog("Error: " + what + "\nReason: " + why, "Exchange Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Dialogs are posted with invokeLater, so a caller on any thread returns before the dialog
	 * appears.
	 */
	private void showDialog(final String msg, final String title, final int type) {
		Runnable shMsg = new Runnable() {
			@Override
			public void run() {
				JOptionPane.showMessageDialog(XTabManager.this, msg, title, type);
			}
		};
		SwingUtilities.invokeLater(shMsg);
	}
}
