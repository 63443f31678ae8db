package org.alrinex.spark.ui.svm;

import java.awt.Font;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.alrinex.spark.WalletClient;

/**
 * A marketplace tab. It shows one work pane at a time, chosen by numbered transitions: a pane
 * queues the number of the next screen and then asks for the transition.
 */
public abstract class MTabManager extends JPanel {

	/** Font of the buttons on every work pane. */
	public static final Font M_ButtonFont = new Font("SansSerif", Font.BOLD, 12);

	protected WalletClient m_Plugin;

	protected LoginPane m_LoginPane;

	/** Number of the screen the next makeTransition() shows. */
	protected int m_NextState;

	public MTabManager(WalletClient plugin) {
		m_Plugin = plugin;
	}

	public LoginPane getLoginPane() {
		return m_LoginPane;
	}

	public void queueTransition(int state) {
		m_NextState = state;
	}

	/**
	 * Carry out the queued transition.
	 */
	public abstract void makeTransition();

	public void showInfo(String msg) {
		showDialog(msg, "Marketplace Notice", JOptionPane.INFORMATION_MESSAGE);
	}

	public void showWarning(String msg) {
		showDialog(msg, "Marketplace Warning", JOptionPane.WARNING_MESSAGE);
	}

	public void showError(String msg) {
		showDialog(msg, "Marketplace Error", JOptionPane.ERROR_MESSAGE);
	}

	public void showError(String what, String why) {
		showDialog("Error: " + what + "\nReason: " + why, "Marketplace Error",
				JOptionPane.ERROR_MESSAGE);
	}

	public void showError(String what, String why, String fix) {
		showDialog("Error: " + what + "\nReason: " + why + "\nSuggestion: " + fix,
				"Marketplace Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Dialogs are shown from the event thread, whichever thread reports.
	 */
	private void showDialog(final String msg, final String title, final int type) {
		Runnable shMsg = new Runnable() {
			@Override
			public void run() {
				JOptionPane.showMessageDialog(MTabManager.this, msg, title, type);
			}
		};
		SwingUtilities.invokeLater(shMsg);
	}
}
