package org.alrinex.spark.ui.svx;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.SVXBlock;
import org.alrinex.spark.SVXClientBlock;
import org.alrinex.spark.WalletClient;

/**
 * Base of the Exchange tab's panes: a form of entry fields, a row of buttons and an area that
 * shows the exchange's replies. Requests go out on their own thread, since
 * SVXListener.sendRequest() waits for the reply; replies are shown on the event thread.
 */
abstract class XWorkPane extends JPanel {

	protected WalletClient m_Plugin;
	protected XTabManager m_TabManager;
	protected JPanel m_Form;
	protected JPanel m_Buttons;
	protected JTextArea m_Output;
	// the funding request sent once the escrow payment is made in the wallet
	private SVXClientBlock m_FundBlock;
	private JButton m_FundButton;

	XWorkPane(WalletClient plugin, XTabManager mgr, String title) {
		super(new BorderLayout());
		m_Plugin = plugin;
		m_TabManager = mgr;
		add(new JLabel(title), BorderLayout.NORTH);
		m_Form = new JPanel(new GridLayout(0, 2));
		m_Output = new JTextArea(12, 50);
		m_Output.setName("output");
		m_Output.setEditable(false);
		JPanel center = new JPanel(new BorderLayout());
		center.add(m_Form, BorderLayout.NORTH);
		center.add(new JScrollPane(m_Output), BorderLayout.CENTER);
		add(center, BorderLayout.CENTER);
		m_Buttons = new JPanel();
		add(m_Buttons, BorderLayout.SOUTH);
	}

	protected JTextField addField(String label, String name) {
		JTextField field = new JTextField(12);
		field.setName(name);
		m_Form.add(new JLabel(label));
		m_Form.add(field);
		return field;
	}

	protected JButton addButton(String label, final Runnable action) {
		JButton button = new JButton(label);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				action.run();
			}
		});
		m_Buttons.add(button);
		return button;
	}

	/** Add the button that goes back to the menu. */
	protected void addMenuButton() {
		addButton("Menu", new Runnable() {
			@Override
			public void run() {
				m_TabManager.queueTransition(2);
				m_TabManager.makeTransition();
			}
		});
	}

	/** Add the button that sends the funding request after the escrow payment. */
	protected void addFundButton() {
		m_FundButton = addButton("Confirm Funding", new Runnable() {
			@Override
			public void run() {
				send(m_FundBlock);
			}
		});
		m_FundButton.setEnabled(false);
	}

	/**
	 * Pay the escrow through the wallet, then let the user confirm the funding.
	 *
	 * @param asset -- the asset to pay
	 * @param qty -- the amount to pay
	 * @param fundBlock -- the funding request to send once paid
	 */
	protected void startFunding(String asset, double qty, SVXClientBlock fundBlock) {
		m_FundBlock = fundBlock;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				m_FundButton.setEnabled(true);
			}
		});
		m_TabManager.payEscrow(asset, qty);
	}

	/** Send a request to SVX on its own thread. */
	protected void send(final SVXClientBlock cBlock) {
		Runnable sendReq = new Runnable() {
			@Override
			public void run() {
				if (!m_Plugin.getSVXListener().sendRequest(cBlock)) {
					Log.error("Failed sending " + cBlock.getOpcode() + " to SVX");
					m_TabManager.showError("cannot send " + cBlock.getOpcode() + " to SVX",
							"failure sending the request");
				}
			}
		};
		new Thread(sendReq).start();
	}

	/** Show text in the reply area (on the event thread). */
	protected void showReply(final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				m_Output.setText(text);
			}
		});
	}

	/**
	 * Show an error reply.
	 *
	 * @return true when the reply is not an error
	 */
	protected boolean replyOk(SVXBlock reply, String what) {
		if (!reply.isError()) {
			return true;
		}
		showReply(what + " failed: " + reply.getErrMsg());
		m_TabManager.showError(what + " failed", reply.getErrMsg() + " ( code " + reply.getErrCode() + " )");
		return false;
	}

	/** @return the number in the field, or 0 when it is not a positive number */
	protected double readAmount(JTextField field) {
		try {
			double amt = Double.parseDouble(field.getText().trim());
			if (amt > 0) {
				return amt;
			}
		}
		catch (NumberFormatException nfe) {
			Log.error("Illegal amount, " + field.getText());
		}
		m_TabManager.showError("invalid amount", "enter a positive number");
		return 0;
	}

	/** @return the offer id in the field, or 0 when there is none */
	protected int readOfferId(JTextField field) {
		try {
			return Integer.parseInt(field.getText().trim());
		}
		catch (NumberFormatException nfe) {
			m_TabManager.showError("invalid offer id", "enter the number of an offer");
			return 0;
		}
	}
}
