package org.alrinex.spark.ui.wallet;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

import org.alrinex.spark.WalletClient;
import org.alrinex.spark.XMLConfirmPayment;

/**
 * Wallet pane that shows the receipt of the latest payment until the user confirms it with OK.
 */
public final class ConfirmPane extends JPanel {

	private WalletClient m_Plugin;
	private WTabManager m_TabManager;
	private JTextArea m_Receipt;
	/**
	 * True while the receipt waits for the user's OK. A pane that tells the user of the payment
	 * itself turns it off, and the next receipt is then confirmed at once.
	 */
	private boolean m_DeferPopup;

	public ConfirmPane(WalletClient plugin, WTabManager mgr) {
		super(new BorderLayout());
		m_Plugin = plugin;
		m_TabManager = mgr;
		m_DeferPopup = true;
		setBorder(new TitledBorder("Payment receipt"));
		m_Receipt = new JTextArea(8, 50);
		m_Receipt.setEditable(false);
		m_Receipt.setBackground(m_Plugin.m_LabelBackColor);
		add(m_Receipt, BorderLayout.CENTER);
		JButton okButton = new JButton(new AbstractAction("OK") {
			@Override
			public void actionPerformed(ActionEvent ae) {
				m_TabManager.queueTransition(21);
				m_TabManager.makeTransition();
			}
		});
		okButton.setToolTipText("Return to your vouchers");
		JPanel buttonPane = new JPanel();
		buttonPane.add(okButton);
		add(buttonPane, BorderLayout.SOUTH);
	}

	public void setDeferPopup(boolean defer) { m_DeferPopup = defer; }

	/** Fill in the receipt of the latest payment.
	 * 
	 * @return false when the receipt is confirmed at once and the pane need not be shown
	 */
	public boolean prepDisplay() {
		if (!m_DeferPopup) {
			m_DeferPopup = true;
			return false;
		}
		XMLConfirmPayment conf = m_TabManager.getPaymentPane().getLatestConfirmation();
		if (conf == null) {
			m_Receipt.setText("No payment has been made.");
			return true;
		}
		StringBuilder rTxt = new StringBuilder(256);
		rTxt.append("Your payment of " + conf.getQuantity() + " " + conf.getUnits());
		rTxt.append(" of " + conf.getAsset());
		if (!conf.getAsset().equals(conf.getIssuer()))
			rTxt.append(" at " + conf.getIssuer());
		rTxt.append("\nwas sent to " + conf.getPayee() + " successfully.");
		if (conf.getVoucher() != null)
			rTxt.append("\nYou have received a voucher back as change.");
		m_Receipt.setText(rTxt.toString());
		return true;
	}
}
