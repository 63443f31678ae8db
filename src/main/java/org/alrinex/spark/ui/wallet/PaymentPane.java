/*
 * Builds the wallet's payment form and carries a payment from the entry fields to a signed
 * receipt. prepDisplay fills the fields from a waiting site request and puts the shared voucher
 * model into select mode 1. The Pay button runs makePayment, which checks the input on the event
 * thread and hands the chosen vouchers to a worker thread. That thread calls sendPayment, which
 * encrypts the payment to the publisher's key, sends it over the OFS connection and waits for the
 * receipt. finishPayment then returns to the event thread to reset the form and move the tab to
 * state 23. m_SiteMsg and m_LatestConfirmation are used from both threads, and ConfirmPane reads
 * the latter.
 */
package org.alrinex.spark.ui.wallet;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.dom4j.DocumentException;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.EncodingUtils;
import org.alrinex.spark.OFSMessage;
import org.alrinex.spark.SpentTokenCache;
import org.alrinex.spark.VPAssetConfig;
import org.alrinex.spark.VsSecrets;
import org.alrinex.spark.VscState;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.WebMessage;
import org.alrinex.spark.XMLConfirmPayment;
import org.alrinex.spark.XMLVoucher;
import org.alrinex.spark.ui.VoucherTableModel;
import org.alrinex.spark.ui.svm.abc.ATabManager;
import org.alrinex.spark.ui.svm.abc.TransfersPane;

/**
 * Wallet pane that pays an amount of one issuer's value to a VS number, with the vouchers the
 * user selects. A site's payment request (WebMessage) fills in the payee, amount and issuer.
 */
public final class PaymentPane extends JPanel {

	private WalletClient m_Plugin;
	private WTabManager m_TabManager;
	/**
	 * The site request being paid. It is set by setSelectedSiteMsg or taken from the web listener
	 * in prepDisplay, and is cleared after a successful payment only if it is still the request
	 * that was paid.
	 */
	private WebMessage m_SiteMsg;
	/**
	 * Written on the payment thread once a receipt decrypts and verifies, and read by ConfirmPane
	 * to build its text.
	 */
	private XMLConfirmPayment m_LatestConfirmation;
	private JTextField m_Payee;
	private JTextField m_Amount;
	/**
	 * Shows the currency of a site request. It is a label, so the user cannot edit it, and the
	 * payment itself sends the asset's base units instead.
	 */
	private JLabel m_Units;
	private JTextField m_Issuer;
	/**
	 * Disabled while a payment is in flight, so a second click does not start another payment with
	 * the same vouchers. finishPayment enables it again whatever the result.
	 */
	private JButton m_PayButton;

	public PaymentPane(WalletClient plugin, WTabManager mgr) {
		super(new BorderLayout());
		m_Plugin = plugin;
		m_TabManager = mgr;
		setBorder(new TitledBorder("Make a payment"));
		// Three rows of label, field and a third cell. The first and last rows pad that cell with
		// an empty label so the grid stays 3 by 3.
		JPanel entries = new JPanel(new GridLayout(3, 3, 5, 5));
		m_Payee = new JTextField(12);
		m_Payee.setToolTipText("the VS number to pay");
		m_Amount = new JTextField(8);
		m_Amount.setToolTipText("the amount to pay");
		m_Units = new JLabel();
		m_Issuer = new JTextField(8);
		m_Issuer.setToolTipText("the issuer whose value is paid");
		entries.add(new JLabel("Pay to : "));
		entries.add(m_Payee);
		entries.add(new JLabel());
		entries.add(new JLabel("Amount : "));
		entries.add(m_Amount);
		entries.add(m_Units);
		entries.add(new JLabel("Issuer : "));
		entries.add(m_Issuer);
		entries.add(new JLabel());
		add(entries, BorderLayout.NORTH);
		// The table is a second view on the home pane's voucher model, so selections made here are
		// read back from that same model in makePayment. The home pane must therefore exist before
		// this constructor runs.
		HomePane hp = m_TabManager.getHomePane();
		JScrollPane vouchScroll = new JScrollPane(hp.mkVoucherTable());
		vouchScroll.setBorder(new TitledBorder("Select the vouchers to pay with"));
		add(vouchScroll, BorderLayout.CENTER);
		JPanel buttonPane = new JPanel();
		m_PayButton = new JButton(new AbstractAction("Pay") {
			@Override
			public void actionPerformed(ActionEvent ae) {
				makePayment();
			}
		});
		m_PayButton.setToolTipText("Pay the amount with the selected vouchers");
		buttonPane.add(m_PayButton);
		JButton cancel = new JButton(new AbstractAction("Cancel") {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// State 21 is the home pane with the vouchers.
				m_TabManager.queueTransition(21);
				m_TabManager.makeTransition();
			}
		});
		buttonPane.add(cancel);
		add(buttonPane, BorderLayout.SOUTH);
	}

	/** Take a site's payment request as the one to pay next. */
	public void setSelectedSiteMsg(WebMessage msg) {
		// An undecoded request is dropped, and any request selected earlier stays selected.
		if (!msg.isDecoded()) {
			Log.error("Site payment request not decoded, ignored");
			return;
		}
		m_SiteMsg = msg;
	}

	/** @return the receipt of the latest payment, or null before the first one */
	public XMLConfirmPayment getLatestConfirmation() { return m_LatestConfirmation; }

	/** Fill in the waiting site payment request, if any, and let the user select vouchers. */
	public void prepDisplay() {
		// A request set through setSelectedSiteMsg takes precedence; otherwise the next one is
		// taken from the web listener. With neither, the fields keep what the user typed.
		if (m_SiteMsg == null)
			m_SiteMsg = m_Plugin.getWebListener().getNextWebMessage();
		if (m_SiteMsg != null) {
			m_Payee.setText(m_SiteMsg.getVSnumber());
			m_Amount.setText(Double.toString(m_SiteMsg.getAmount()));
			m_Units.setText(m_SiteMsg.getCurrency());
			m_Issuer.setText(m_SiteMsg.getIssuer());
		}
		// Select mode 1 lets a click on the select column of the voucher table toggle that
		// voucher.
		m_TabManager.getHomePane().getVoucherModel().setSelectMode(1);
	}

	/** Check the entries and the selected vouchers, then send the payment on a new thread. */
	private void makePayment() {
		final String payee = m_Payee.getText().trim();
		final String issuer = m_Issuer.getText().trim();
		// An unparseable amount leaves amt at 0.0, so it falls through to the same invalid amount
		// error as a zero or negative entry.
		double amt = 0.0;
		try {
			amt = Double.parseDouble(m_Amount.getText().trim());
		} catch (NumberFormatException nfe) {
			Log.error("Illegal payment amount, " + m_Amount.getText(), nfe);
		}
		if (amt <= 0.0) {
			m_TabManager.showError("cannot make payment", "invalid amount",
					"enter a positive number");
			return;
		}
		if (payee.isEmpty()) {
			m_TabManager.showError("cannot make payment", "no payee",
					"enter the VS number to pay");
			return;
		}
		VoucherTableModel vtm = m_TabManager.getHomePane().getVoucherModel();
		SpentTokenCache stc = m_Plugin.getSpentTokenCache();
		final ArrayList<XMLVoucher> spend = new ArrayList<XMLVoucher>();
		double avail = 0.0;
		// Only selected vouchers of the entered issuer count; others are skipped silently. For
		// example, selecting vouchers of 3.0 and 2.0 of this issuer plus one of another issuer
		// gives avail 5.0, so an amount of 4.5 passes and 5.5 is refused.
		for (XMLVoucher voucher : vtm.getSelectedVouchers()) {
			if (!voucher.getIssuer().equals(issuer))
				continue;
			// A single voucher this wallet already spent aborts the whole payment rather than
			// being left out.
			if (stc.spentBefore(voucher.getToken())) {
				m_TabManager.showError("cannot make payment", "voucher "
						+ voucher.getSerialNumber() + " was spent before",
						"refresh your vouchers");
				return;
			}
			spend.add(voucher);
			avail += voucher.getQuantity();
		}
		// Because amt is positive here, this also stops a payment with no matching vouchers, so
		// sendPayment never gets an empty list.
		if (amt > avail) {
			m_TabManager.showError("cannot make payment",
					"amount is more than the selected vouchers hold",
					"select more vouchers of " + issuer + " or enter an amount not more than "
					+ avail);
			return;
		}
		// These copies are for the worker thread. The site request is captured now so that a later
		// change to m_SiteMsg does not alter which request is closed.
		final double payAmt = amt;
		final WebMessage siteMsg = m_SiteMsg;
		m_PayButton.setEnabled(false);
		// The cursor and the Pay button are restored in finishPayment on both success and failure.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		Runnable sendPay = new Runnable() {
			@Override
			public void run() {
				boolean paid = sendPayment(payee, issuer, payAmt, spend);
				finishPayment(paid, siteMsg);
			}
		};
		new Thread(sendPay).start();
	}

	/** Send the payment to the voucher publisher and record its receipt and the spent tokens.
	 * 
	 * @return true when the payment was made
	 */
	private boolean sendPayment(String payee, String issuer, double amt,
			ArrayList<XMLVoucher> spend) {
		XMPPConnection conn = m_Plugin.getOFSConnection();
		VsSecrets secrets = m_Plugin.getLoginSecrets();
		VscState vsState = m_Plugin.getVscState();
		// This runs on the worker thread; showError posts its dialog to the event thread.
		if (conn == null || !conn.isConnected()) {
			m_TabManager.showError("cannot make payment", "not connected");
			return false;
		}
		// The first voucher's asset names the whole payment.
		String asset = spend.get(0).getAsset();
		// The payment is plain XML built by concatenation, with each spent token's own XML nested
		// inside spentTokens.
		StringBuilder pay = new StringBuilder(2048);
		pay.append("<payment><payer>" + secrets.getVSnumber() + "</payer>");
		pay.append("<payee>" + payee + "</payee><issuer>" + issuer + "</issuer>");
		pay.append("<asset>" + asset + "</asset><quantity>" + Double.toString(amt));
		pay.append("</quantity><units>" + VPAssetConfig.getBaseUnits(asset) + "</units>");
		pay.append("<spentTokens>");
		for (XMLVoucher voucher : spend)
			pay.append(voucher.getToken().toXML());
		pay.append("</spentTokens></payment>");
		// Encrypted to the voucher publisher's key. A null result ends the payment with only a log
		// entry and no dialog.
		String encPay = EncodingUtils.makeBase64PubkeyEncStr(pay.toString(), secrets.getVPKey());
		if (encPay == null) {
			Log.error("Could not encrypt the payment");
			return false;
		}
		OFSMessage payMsg = new OFSMessage();
		payMsg.setType(IQ.Type.SET);
		payMsg.setFrom(conn.getUser());
		payMsg.setTo(conn.getServiceName());
		// The packet id comes from the shared counter, so the collector below picks out only this
		// reply.
		payMsg.setPacketID("pay_" + vsState.getNextOFSid());
		payMsg.setOpcode("REQ_make_payment");
		payMsg.setVoucher_publisher(secrets.getPublisher());
		payMsg.setPayment(encPay);
		// The collector is created before sending so a fast reply cannot arrive before anything is
		// listening for it.
		PacketCollector repColl = conn.createPacketCollector(new PacketIDFilter(payMsg.getPacketID()));
		conn.sendPacket(payMsg);
		vsState.setLastActivity(payMsg);
		// Blocks for up to the plug-in's timeout. The next line removes the collector from the
		// connection whether or not a reply came.
		OFSMessage payRep = (OFSMessage) repColl.nextResult(m_Plugin.getTimeout());
		repColl.cancel();
		// On a timeout the payment may still have been made, hence the advice to refresh instead
		// of paying again.
		if (payRep == null) {
			m_TabManager.showError("cannot make payment", "timed out",
					"refresh your vouchers to see whether it was made");
			return false;
		}
		vsState.setLastActivity(payRep);
		if (payRep.getType() == IQ.Type.ERROR) {
			m_TabManager.showError("cannot make payment", payRep.getErrmsg() + " ( code "
					+ payRep.getErrcode() + " )");
			return false;
		}
		XMLConfirmPayment conf = null;
		// The receipt is encrypted to the user, so it is opened with the private key, and its
		// signature is then checked against the publisher's key.
		String decRep = EncodingUtils.getStrFromBase64PubkeyEnc(payRep.getReceipt(),
				secrets.getPrivKey());
		try {
			if (decRep != null)
				conf = XMLConfirmPayment.getConfirmRep(decRep);
		} catch (DocumentException de) {
			Log.error("Unparseable payment receipt", de);
		}
		// A failed decryption, a parse error and a failed signature check are all reported the
		// same way. Each returns false before the spent tokens are recorded.
		if (conf == null || !conf.validateSig(secrets.getVPKey())) {
			m_TabManager.showError("payment made, but its receipt is not valid",
					"the receipt did not decrypt, parse or verify");
			return false;
		}
		m_LatestConfirmation = conf;
		// the spent vouchers join the token table before a purge can confirm their tokens
		m_TabManager.getHomePane().getTokenModel().addSpentVouchers(spend);
		SpentTokenCache stc = m_Plugin.getSpentTokenCache();
		// Recording each token lets later payments and voucher fetches skip it, even while the
		// publisher's records still list it.
		for (XMLVoucher voucher : spend)
			stc.recordToken(voucher.getToken(), secrets.getVSnumber());
		return true;
	}

	/** After a payment: show the change, confirm an ABC escrow deposit and show the receipt. */
	private void finishPayment(final boolean paid, final WebMessage siteMsg) {
		// These steps run on the payment thread. With wait true, queryDHTrecords fetches the
		// change vouchers before the receipt is shown.
		if (paid) {
			if (siteMsg != null)
				m_Plugin.getWebListener().removeWebMessage(siteMsg);
			m_TabManager.queryDHTrecords(true);
		}
		Runnable done = new Runnable() {
			@Override
			public void run() {
				setCursor(null);
				m_PayButton.setEnabled(true);
				if (!paid)
					return;
				// Compared by identity, so a request selected while the payment ran stays for the
				// next payment.
				if (m_SiteMsg == siteMsg)
					m_SiteMsg = null;
				m_Payee.setText("");
				m_Amount.setText("");
				m_Units.setText("");
				m_Issuer.setText("");
				// A site request carrying a transId is taken as an escrow deposit from the
				// marketplace tab. The cast requires that tab to be an ATabManager.
				if (siteMsg != null && siteMsg.isBaggageField("transId")) {
					ATabManager atm = (ATabManager) m_Plugin.getMarketplaceTabManager();
					TransfersPane tp = atm.getTransfersPane();
					// an ABC deposit's escrow: confirmed if it is the deposit still waiting
					String transId = siteMsg.getOrderRecord("transId");
					if (transId.equals(Integer.toString(tp.getTransId())))
						tp.confirmEscrowFunding();
					else
						Log.error("Escrow payment for transfer " + transId
								+ " is not the deposit waiting, " + tp.getTransId());
				}
				// State 23 shows the receipt, or shows the home pane if ConfirmPane has been told
				// not to defer.
				m_TabManager.queueTransition(23);
				m_TabManager.makeTransition();
			}
		};
		SwingUtilities.invokeLater(done);
	}
}
