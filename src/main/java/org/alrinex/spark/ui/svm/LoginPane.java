package org.alrinex.spark.ui.svm;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.ABCClientBlock;
import org.alrinex.spark.ABCListener;
import org.alrinex.spark.SVMBlock;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.ui.svm.abc.ATabManager;

/**
 * The screen a marketplace tab opens on. It creates an account or logs in to the game server,
 * each in two steps: the server answers the first request with a challenge that only the user's
 * key can read, and the second request hands the challenge back in its sessionId element. The
 * reply to the second step carries the session id that every later request sends.
 */
public final class LoginPane extends WorkPane {

	private WalletClient m_Plugin;

	private MHomePane m_ParentHome;

	private MTabManager m_TabManager;

	private AbstractAction m_LoginAction;

	private AbstractAction m_CreateAction;

	private JButton m_LoginButton;

	private JButton m_CreateButton;

	/** Empty while logged out. */
	private String m_SessionId;

	public LoginPane(WalletClient plugin, MHomePane home, MTabManager mgr) {
		m_Plugin = plugin;
		m_ParentHome = home;
		m_TabManager = mgr;
		m_SessionId = "";

		setLoginAction();
		m_LoginButton = new JButton(m_LoginAction);
		m_LoginButton.setFont(MTabManager.M_ButtonFont);
		m_LoginButton.setToolTipText("Log in to your game account");

		setCreateAction();
		m_CreateButton = new JButton(m_CreateAction);
		m_CreateButton.setFont(MTabManager.M_ButtonFont);
		m_CreateButton.setToolTipText("Open a new game account for your wallet");

		setLayout(new BorderLayout());
		setBackground(new Color(0x008080));
		setPreferredSize(new Dimension(500, 220));
	}

	@Override
	public void prepDisplay() {
		// The game screens are reached only after logging in
		m_ParentHome.m_WorkBar.setVisible(false);

		removeAll();
		String abcId = m_Plugin.getLoginSecrets().getSVMId();
		JLabel title = new JLabel("Welcome to the ABC game at " + abcId);
		title.setFont(new Font("SansSerif", Font.BOLD, 14));
		title.setForeground(Color.WHITE);
		title.setBorder(new EmptyBorder(10, 10, 5, 10));
		add(title, BorderLayout.NORTH);

		JLabel instructs = new JLabel("<html>Log in to your game account with the keys of your "
				+ "wallet.<br/><br/>If you do not have a game account yet, use Create Account: "
				+ "the account is opened and you are logged in to it.</html>");
		instructs.setForeground(Color.WHITE);
		instructs.setBorder(new EmptyBorder(5, 10, 5, 10));
		add(instructs, BorderLayout.CENTER);

		JPanel buttons = new JPanel();
		buttons.setOpaque(false);
		buttons.add(m_LoginButton);
		buttons.add(Box.createHorizontalStrut(60));
		buttons.add(m_CreateButton);
		add(buttons, BorderLayout.SOUTH);

		m_LoginButton.setEnabled(true);
		m_CreateButton.setEnabled(true);
		setCursor(null);
		revalidate();
	}

	private void setLoginAction() {
		m_LoginAction = new AbstractAction("Login") {
			@Override
			public void actionPerformed(ActionEvent ae) {
				sendFirstStep("REQ_login_phase1", "cannot log in");
			}
		};
	}

	private void setCreateAction() {
		m_CreateAction = new AbstractAction("Create Account") {
			@Override
			public void actionPerformed(ActionEvent ae) {
				sendFirstStep("REQ_create_acct1", "cannot create account");
			}
		};
	}

	/**
	 * Send the first step on its own thread. Both replies are handled within the send, so the
	 * buttons come back when it returns, whatever the outcome.
	 */
	private void sendFirstStep(String opcode, final String err) {
		final String abcId = m_Plugin.getLoginSecrets().getSVMId();
		final ABCClientBlock firstBlock = new ABCClientBlock();
		firstBlock.setOpcode(opcode);
		firstBlock.setSessionId("");
		m_LoginButton.setEnabled(false);
		m_CreateButton.setEnabled(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		Runnable sendIt = new Runnable() {
			@Override
			public void run() {
				ABCListener abcListener = (ABCListener) m_Plugin.getSVMListener();
				if (!abcListener.sendRequest(firstBlock)) {
					Log.error("Login request failed to ABC Id " + abcId);
					m_TabManager.showError(err + " at ABC " + abcId, "failure sending login message");
				}
				Runnable reset = new Runnable() {
					@Override
					public void run() {
						m_LoginButton.setEnabled(true);
						m_CreateButton.setEnabled(true);
						setCursor(null);
					}
				};
				SwingUtilities.invokeLater(reset);
			}
		};
		new Thread(sendIt).start();
	}

	/**
	 * Answer a challenge by sending it back in the sessionId element.
	 */
	private void answerChallenge(SVMBlock chal, String opcode, String err) {
		String abcId = m_Plugin.getLoginSecrets().getSVMId();
		if (chal.isError()) {
			m_TabManager.showError(err + " at ABC " + abcId,
					chal.getErrMsg() + " ( code " + chal.getErrCode() + " )");
			return;
		}
		String challenge = chal.getChallenge();
		if (challenge.isEmpty()) {
			Log.error("Missing challenge on " + chal.getOpcode());
			m_TabManager.showError(err + " at ABC " + abcId, "no challenge received");
			return;
		}
		ABCClientBlock ansBlock = new ABCClientBlock();
		ansBlock.setOpcode(opcode);
		ansBlock.setSessionId(challenge);
		ABCListener abcListener = (ABCListener) m_Plugin.getSVMListener();
		if (!abcListener.sendRequest(ansBlock)) {
			Log.error("Challenge reply failed to ABC Id " + abcId);
			m_TabManager.showError(err + " at ABC " + abcId, "failure sending challenge reply");
		}
	}

	/**
	 * Begin the session given by the server: show the holdings and fetch the data they show.
	 */
	private void startSession(SVMBlock sess, String err) {
		String abcId = m_Plugin.getLoginSecrets().getSVMId();
		if (sess.isError()) {
			m_TabManager.showError(err + " at ABC " + abcId,
					sess.getErrMsg() + " ( code " + sess.getErrCode() + " )");
			return;
		}
		if (sess.getSessionId().isEmpty()) {
			Log.error("Missing session Id on " + sess.getOpcode());
			m_TabManager.showError(err + " at ABC " + abcId, "no session Id received");
			return;
		}
		m_SessionId = sess.getSessionId();
		Runnable showBar = new Runnable() {
			@Override
			public void run() {
				m_ParentHome.m_WorkBar.setVisible(true);
			}
		};
		SwingUtilities.invokeLater(showBar);
		m_TabManager.queueTransition(3);
		m_TabManager.makeTransition();
		// Stats first, so the holdings are valued at the current IB ratio
		ATabManager atm = (ATabManager) m_TabManager;
		atm.queryStats(true);
		atm.queryAcctData(true);
	}

	public void recordCreate1(SVMBlock chal) {
		if (chal == null || !chal.getOpcode().equalsIgnoreCase("REP_create_acct1")) {
			Log.error("recordCreate1(): not an account creation challenge");
			return;
		}
		answerChallenge(chal, "REQ_create_acct2", "cannot create account");
	}

	public void recordCreate2(SVMBlock sess) {
		if (sess == null || !sess.getOpcode().equalsIgnoreCase("REP_acct_created")) {
			Log.error("recordCreate2(): not an account created message");
			return;
		}
		startSession(sess, "cannot create account");
	}

	public void recordLogin1(SVMBlock chal) {
		if (chal == null || !chal.getOpcode().equalsIgnoreCase("REP_login_phase1")) {
			Log.error("recordLogin1(): not a login challenge");
			return;
		}
		answerChallenge(chal, "REQ_login_phase2", "cannot log in");
	}

	public void recordLogin2(SVMBlock sess) {
		if (sess == null || !sess.getOpcode().equalsIgnoreCase("REP_logged_in")) {
			Log.error("recordLogin2(): not a logged in message");
			return;
		}
		startSession(sess, "cannot log in");
	}

	/**
	 * Ask the server to end the session; the reply returns the tab to this screen.
	 */
	public void logout() {
		final String abcId = m_Plugin.getLoginSecrets().getSVMId();
		final ABCClientBlock outBlock = new ABCClientBlock();
		outBlock.setOpcode("REQ_logout");
		outBlock.setSessionId(m_SessionId);
		Runnable sendIt = new Runnable() {
			@Override
			public void run() {
				ABCListener abcListener = (ABCListener) m_Plugin.getSVMListener();
				if (!abcListener.sendRequest(outBlock)) {
					Log.error("Logout request failed to ABC Id " + abcId);
					m_TabManager.showError("cannot log out at ABC " + abcId, "failure sending logout message");
				}
			}
		};
		new Thread(sendIt).start();
	}

	/**
	 * Record the end of the session, from the server's reply or from a forced logout, and go
	 * back to the login screen.
	 */
	public void recordLogout(SVMBlock bye) {
		if (bye == null || !bye.getOpcode().equalsIgnoreCase("REP_logged_out")) {
			Log.error("recordLogout(): not a logged out message");
			return;
		}
		if (bye.isError()) {
			m_TabManager.showError("cannot log out at ABC " + m_Plugin.getLoginSecrets().getSVMId(),
					bye.getErrMsg() + " ( code " + bye.getErrCode() + " )");
			return;
		}
		m_SessionId = "";
		m_TabManager.queueTransition(1);
		m_TabManager.makeTransition();
	}

	public String getSessionId() {
		return m_SessionId;
	}
}
