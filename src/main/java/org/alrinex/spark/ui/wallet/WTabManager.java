/*
 * Holds the wallet's three panes and swaps one of them into its centre at a time, driven by a
 * queued state number. Panes move between states by calling queueTransition and then
 * makeTransition. The target pane's prepDisplay runs before it is shown, so its contents and the
 * voucher model's select mode match it. queryDHTrecords fetches the voucher records from the
 * publisher over the OFS connection, drops tokens this wallet has spent, and hands the rest to the
 * home pane's model on the event thread. showError is called from worker threads as well as from
 * the event thread.
 */
package org.alrinex.spark.ui.wallet;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.EncodingUtils;
import org.alrinex.spark.OFSMessage;
import org.alrinex.spark.SpentTokenCache;
import org.alrinex.spark.VsSecrets;
import org.alrinex.spark.VscState;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.XMLVoucher;

/**
 * The Wallet tab. It shows one of its panes at a time: 21 the home pane with the vouchers,
 * 22 the payment pane, 23 the payment receipt.
 */
public final class WTabManager extends JPanel {

	private WalletClient m_Plugin;
	private HomePane m_HomePane;
	private PaymentPane m_PaymentPane;
	private ConfirmPane m_ConfirmPane;
	/**
	 * Only 22 and 23 have their own branches in makeTransition. Any other value, including 0
	 * before the first queueTransition, shows the home pane.
	 */
	private int m_NextState;

	public WTabManager(WalletClient plugin) {
		super(new BorderLayout());
		m_Plugin = plugin;
		// Order matters here: PaymentPane's constructor calls getHomePane, so the home pane is
		// built first.
		m_HomePane = new HomePane(plugin, this);
		m_PaymentPane = new PaymentPane(plugin, this);
		m_ConfirmPane = new ConfirmPane(plugin, this);
		queueTransition(21);
		makeTransition();
	}

	public HomePane getHomePane() { return m_HomePane; }

	public PaymentPane getPaymentPane() { return m_PaymentPane; }

	public ConfirmPane getConfirmPane() { return m_ConfirmPane; }

	/**
	 * Only records the state; nothing on screen changes until makeTransition runs.
	 */
	public void queueTransition(int state) { m_NextState = state; }

	/** Show the pane of the queued state. */
	public void makeTransition() {
		JPanel pane = m_HomePane;
		if (m_NextState == 22) {
			m_PaymentPane.prepDisplay();
			pane = m_PaymentPane;
		} else if (m_NextState == 23 && m_ConfirmPane.prepDisplay()) {
			pane = m_ConfirmPane;
		} else {
			m_HomePane.prepDisplay();
		}
		// Removing the current pane first keeps exactly one child in the centre. revalidate and
		// repaint are needed because the component tree changed while shown.
		removeAll();
		add(pane, BorderLayout.CENTER);
		revalidate();
		repaint();
	}

	/** Fetch the user's vouchers from the voucher publisher and show them.
	 * 
	 * @param wait -- true to wait for the reply in this thread, false to fetch on a new thread
	 */
	public void queryDHTrecords(boolean wait) {
		// With wait false, the method runs itself again on a new thread with wait true, so a
		// caller on the event thread does not block on the network.
		if (!wait) {
			Runnable fetch = new Runnable() {
				@Override
				public void run() {
					queryDHTrecords(true);
				}
			};
			new Thread(fetch).start();
			return;
		}
		XMPPConnection conn = m_Plugin.getOFSConnection();
		VsSecrets secrets = m_Plugin.getLoginSecrets();
		VscState vsState = m_Plugin.getVscState();
		if (conn == null || !conn.isConnected()) {
			showError("cannot fetch your vouchers", "not connected");
			return;
		}
		// The query carries the VS number and a capability from the login secrets, and is
		// encrypted to the publisher's key.
		String query = "<query><vs_number>" + secrets.getVSnumber() + "</vs_number><cap>"
				+ secrets.getVouchRWCap() + "</cap></query>";
		String encQuery = EncodingUtils.makeBase64PubkeyEncStr(query, secrets.getVPKey());
		if (encQuery == null) {
			Log.error("Could not encrypt the records query");
			return;
		}
		OFSMessage recQuery = new OFSMessage();
		recQuery.setType(IQ.Type.SET);
		recQuery.setFrom(conn.getUser());
		recQuery.setTo(conn.getServiceName());
		recQuery.setPacketID("records_" + vsState.getNextOFSid());
		recQuery.setOpcode("REQ_get_records");
		recQuery.setVoucher_publisher(secrets.getPublisher());
		recQuery.setQuery(encQuery);
		PacketCollector repColl = conn.createPacketCollector(new PacketIDFilter(recQuery.getPacketID()));
		// The wait cursor is set from this worker thread and cleared once the reply arrives or the
		// wait times out.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		conn.sendPacket(recQuery);
		vsState.setLastActivity(recQuery);
		OFSMessage recRep = (OFSMessage) repColl.nextResult(m_Plugin.getTimeout());
		repColl.cancel();
		setCursor(null);
		if (recRep == null) {
			showError("cannot fetch your vouchers", "timed out");
			return;
		}
		vsState.setLastActivity(recRep);
		if (recRep.getType() == IQ.Type.ERROR) {
			showError("cannot fetch your vouchers", recRep.getErrmsg() + " ( code "
					+ recRep.getErrcode() + " )");
			return;
		}
		String decRep = EncodingUtils.getStrFromBase64PubkeyEnc(recRep.getRecords(),
				secrets.getPrivKey());
		// A failed decryption and a reply that does not build into an element give the same error.
		Element recElt = (decRep == null) ? null : EncodingUtils.buildElement(decRep);
		if (recElt == null) {
			showError("cannot fetch your vouchers", "the reply did not decrypt");
			return;
		}
		SpentTokenCache stc = m_Plugin.getSpentTokenCache();
		final ArrayList<XMLVoucher> vouchers = new ArrayList<XMLVoucher>();
		// A voucher that fails to parse is logged and skipped, and the rest are still shown.
		Iterator eltIt = recElt.elementIterator("voucher");
		while (eltIt.hasNext()) {
			try {
				XMLVoucher voucher = XMLVoucher.getVoucherRep((Element) eltIt.next());
				// a voucher whose token this wallet has spent is not spendable
				if (!stc.spentBefore(voucher.getToken()))
					vouchers.add(voucher);
			} catch (DocumentException de) {
				Log.error("Unparseable voucher in records", de);
			}
		}
		// The list is built off the event thread and handed to the table model only on it.
		Runnable show = new Runnable() {
			@Override
			public void run() {
				m_HomePane.getVoucherModel().setVouchers(vouchers);
			}
		};
		SwingUtilities.invokeLater(show);
	}

	public void showError(String what, String why) {
		showError(what, why, null);
	}

	/** Show an error dialog on the event thread.
	 * 
	 * @param what -- what could not be done
	 * @param why -- the reason
	 * @param fix -- what the user can do about it, or null
	 */
	public void showError(String what, String why, String fix) {
		final StringBuilder eTxt = new StringBuilder(256);
		eTxt.append("Error: " + what + "\nReason: " + why);
		if (fix != null)
			eTxt.append("\nSuggestion: " + fix);
		Runnable shErr = new Runnable() {
			@Override
			public void run() {
				JOptionPane.showMessageDialog(WTabManager.this, eTxt.toString(),
						"Wallet Error", JOptionPane.ERROR_MESSAGE);
			}
		};
		// On the event thread the modal dialog is shown at once and blocks until it is closed.
		// From any other thread it is queued instead.
		if (SwingUtilities.isEventDispatchThread())
			shErr.run();
		else
			SwingUtilities.invokeLater(shErr);
	}
}
