package org.alrinex.spark.ui.svm.abc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.ui.svm.MHomePane;
import org.alrinex.spark.ui.svm.MTabManager;
import org.alrinex.spark.ui.svm.WorkPane;

/**
 * Base of the ABC work panes: a screen label and the user instructions on top, the pane's own
 * panel in a scrolling work area, and a row of buttons beneath it.
 */
public abstract class AWorkPane extends WorkPane implements ActionListener {

	/** Cursor shown while a request is outstanding. */
	protected static final Cursor M_WaitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

	protected WalletClient m_Plugin;

	protected MHomePane m_ParentHome;

	protected MTabManager m_TabManager;

	/** Constraints shared by the rows the panes lay out in their panels. */
	protected GridBagConstraints m_GBC;

	protected Border m_InsetBorder;

	/** Row of the pane's buttons; each pane fills it. */
	protected JPanel m_ButtonPane;

	/** Scrolling area for the pane's own panel. */
	protected JScrollPane m_WorkArea;

	/** Help text shown under the screen label. */
	protected String m_UserInstructs;

	/** True while a deposit waits for its escrow payment in the wallet. */
	protected boolean m_DoingEscrow;

	private JLabel m_ScreenLabel;

	private JLabel m_Instructions;

	public AWorkPane(WalletClient plugin, AHomePane home, ATabManager mgr) {
		m_Plugin = plugin;
		m_ParentHome = home;
		m_TabManager = mgr;
		m_UserInstructs = "";

		m_GBC = new GridBagConstraints();
		m_InsetBorder = new EmptyBorder(3, 5, 3, 5);

		m_ScreenLabel = new JLabel();
		m_ScreenLabel.setFont(new Font("SansSerif", Font.BOLD, 14));
		m_ScreenLabel.setForeground(Color.WHITE);
		m_ScreenLabel.setBorder(new EmptyBorder(5, 5, 2, 5));

		m_Instructions = new JLabel();
		m_Instructions.setFont(new Font("SansSerif", Font.PLAIN, 11));
		m_Instructions.setForeground(Color.WHITE);
		m_Instructions.setBorder(new EmptyBorder(2, 5, 5, 5));

		JPanel top = new JPanel(new BorderLayout());
		top.setOpaque(false);
		top.add(m_ScreenLabel, BorderLayout.NORTH);
		top.add(m_Instructions, BorderLayout.CENTER);

		m_WorkArea = new JScrollPane();
		m_WorkArea.setPreferredSize(new Dimension(500, 320));

		m_ButtonPane = new JPanel();
		m_ButtonPane.setLayout(new BoxLayout(m_ButtonPane, BoxLayout.X_AXIS));
		m_ButtonPane.setBorder(new EmptyBorder(5, 0, 5, 0));

		setLayout(new BorderLayout());
		setBackground(new Color(0x008080));
		add(top, BorderLayout.NORTH);
		add(m_WorkArea, BorderLayout.CENTER);
		add(m_ButtonPane, BorderLayout.SOUTH);
	}

	/**
	 * Set the screen label, and show the pane's instructions under it.
	 *
	 * @param label text of the screen label
	 */
	protected void buildScreenLabel(String label) {
		m_ScreenLabel.setText(label);
		m_Instructions.setText("<html><body style='width: 480px'>" + m_UserInstructs + "</body></html>");
	}

	/**
	 * Panes that listen to their own components override this. An event that reaches the base
	 * has no handler on the pane, and is logged.
	 */
	@Override
	public void actionPerformed(ActionEvent ae) {
		Log.debug("No handler for action " + ae.getActionCommand() + " on " + getClass().getSimpleName());
	}
}
