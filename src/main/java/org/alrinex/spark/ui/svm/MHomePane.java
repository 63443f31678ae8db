package org.alrinex.spark.ui.svm;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

import org.alrinex.spark.WalletClient;

/**
 * Content of a marketplace tab: a tool bar above the current work pane, both inside one scroll
 * pane. A game's home pane lays them out in m_HomePane (buildHomePane) and swaps work panes in.
 */
public abstract class MHomePane extends JPanel {

	protected WalletClient m_Plugin;

	protected MTabManager m_TabManager;

	/** Tool bar of the game's screens. */
	protected JToolBar m_WorkBar;

	/** Layout holding the tool bar and the work pane; made by the game's home pane. */
	protected JPanel m_HomePane;

	/** Holds the work pane being shown. */
	protected JPanel m_WorkPane;

	protected JScrollPane m_ScrollPane;

	public MHomePane(WalletClient client, MTabManager mgr) {
		m_Plugin = client;
		m_TabManager = mgr;

		m_WorkBar = new JToolBar(JToolBar.HORIZONTAL);
		m_WorkBar.setFloatable(false);

		m_WorkPane = new JPanel(new BorderLayout());
		m_WorkPane.setOpaque(false);

		m_ScrollPane = new JScrollPane();
		m_ScrollPane.setBorder(null);

		setLayout(new BorderLayout());
		add(m_ScrollPane, BorderLayout.CENTER);
	}
}
