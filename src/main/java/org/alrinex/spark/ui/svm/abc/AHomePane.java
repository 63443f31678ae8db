/*
 * Builds the ABC home screen: a centred toolbar of navigation buttons, the current work pane and
 * an optional toss countdown bar, stacked in a vertical grid inside the inherited scroll pane.
 * Each toolbar action queues a numbered transition on the tab manager and then makes it. The
 * history action first puts the history pane into full-history mode. initCountdown creates the bar
 * once, restarts a one-second timer and rebuilds the layout the first time so the bar gets its
 * row, while CountdownUpdater moves each tick onto the event thread and counts down to zero.
 * Balances and the bettor ID are held here, and their setters ignore negative input.
 */
package org.alrinex.spark.ui.svm.abc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.ui.TrancheTableModel;
import org.alrinex.spark.ui.svm.MHomePane;
import org.alrinex.spark.ui.svm.MTabManager;
import org.alrinex.spark.ui.svm.WorkPane;

/**
 * Layout for main content panel in ABC svm.
 */
public final class AHomePane extends MHomePane {

	/**
	 * Holds the navigation buttons. The constructor centres it inside m_WorkBar between two glue
	 * boxes.
	 */
	private JToolBar m_MenuToolbar;

	/* Toolbar actions */

	private AbstractAction m_HomeAction;

	private AbstractAction m_TransfersAction;

	private AbstractAction m_ConfigAction;

	private AbstractAction m_PlayAction;

	private AbstractAction m_MarketAction;

	private AbstractAction m_StatsAction;
	
	private AbstractAction m_HistAction;


	/* Data */

	private TrancheTableModel m_TranchesModel;

	/**
	 * Stays at zero or above because setBettorId ignores negative IDs.
	 */
	private int m_BettorId;

	private double m_AccountBTC;

	private double m_AvailSBC;

	private double m_AvailVFQ;

	private double m_AccountIB;

	/**
	 * Bold 13-point SansSerif, set in the constructor. The toolbar buttons use a separate Font
	 * object with the same settings.
	 */
	public Font M_LabelFont;


	// Toss countdown
	private JProgressBar m_TossCountdown;

	/**
	 * A cancelled java.util.Timer cannot take new tasks, so initCountdown builds a new one on
	 * every call.
	 */
	private Timer m_CountdownTimer;

	/**
	 * The live updater. run compares itself with this field, so reassigning or nulling it silences
	 * older tasks, including ticks already queued on the event thread.
	 */
	private CountdownUpdater m_CountdownUpdate;
	
	/**
	 * Handles the logic behind countdown display.
	 */
	protected class CountdownUpdater extends TimerTask {
		
		public CountdownUpdater() {
			super();
		}

		
		@Override
		public void run() {
			// Each tick is handed from the timer's thread to the event thread, which owns the bar.
			// A tick of an updater that initCountdown or stopCountdown has since replaced is dropped.
			if (!SwingUtilities.isEventDispatchThread()) {
				// Posts this same task to the event thread, where the second run passes this check
				// and does the work.
				SwingUtilities.invokeLater(this);
				return;
			}
			if (this != m_CountdownUpdate) {
				return;
			}
			if (null == m_TossCountdown) {
				Log.error("No progress bar to manipulate");
				return;
			}

			// Progress bar values can't go negative!
			int cur = m_TossCountdown.getValue();
			// Example: a bar at 1 moves to 0, and a bar already at 0 stays at 0.
			int upd = Math.max(0, cur - 1);

			m_TossCountdown.setValue(upd);
			m_TossCountdown.setString("Seconds until next toss: " + upd);

			// At zero the timer is cancelled, so no further ticks come until initCountdown starts
			// a new timer. The label then shows the next toss number taken from the stats pane.
			if (upd == 0) {
				m_CountdownTimer.cancel();

				ATabManager atm = (ATabManager) m_TabManager;
				long nToss = atm.getStatsPane().getNextToss();
				m_TossCountdown.setString("Toss " + nToss + " in progress.");
				m_TossCountdown
				        .setToolTipText("<html>After countdown resets, use Refresh button<br/>on Holdings or Market screens to refresh data.</html>");
				m_TossCountdown.setForeground(Color.DARK_GRAY.brighter());
			}
			else if (upd <= 10) {
				m_TossCountdown.setForeground(Color.RED);
			}
			else if (upd <= 30) {
				m_TossCountdown.setForeground(Color.ORANGE.darker());
			}
			else {
				m_TossCountdown.setForeground(Color.GREEN.darker());
			}

		}

	}

	
	/**
	 * All seven actions are built before the toolbar, because JToolBar.add(Action) creates each
	 * button from its action's name.
	 */
	public AHomePane(WalletClient client, MTabManager mgr) {
		super(client, mgr);

		m_Plugin = client;

		M_LabelFont = new Font("SansSerif", Font.BOLD, 13);

		m_TranchesModel = new TrancheTableModel(new ArrayList(), m_Plugin);

		setHomeAction();

		setTransfersAction();

		setConfigAction();

		setPlayAction();

		setMarketAction();

		setStatsAction();
		
		setHistAction();

		// Reusable
		Font buttonFont = new Font("SansSerif", Font.BOLD, 13);

		/* Menu toolbar */
		m_MenuToolbar = new JToolBar(JToolBar.HORIZONTAL);
		
		// A 10 by 30 pixel gap, added after each button except the last.
		Dimension sepSz = new Dimension(10, 30);
		
		m_MenuToolbar.setFloatable(false);
		m_MenuToolbar.setRollover(true);
		m_MenuToolbar.setOpaque(true);
		m_MenuToolbar.setBorderPainted(false);
		m_MenuToolbar.setBackground(new Color(13816530));

		JButton goHome = m_MenuToolbar.add(m_HomeAction);
		goHome.setToolTipText("Return to ABC Holdings");
		goHome.setFont(buttonFont);
		goHome.setRolloverEnabled(true);
		m_MenuToolbar.addSeparator(sepSz);

		JButton transfers = m_MenuToolbar.add(m_TransfersAction);
		transfers.setToolTipText("Transfer value to or from your wallet");
		transfers.setFont(buttonFont);
		transfers.setRolloverEnabled(true);
		m_MenuToolbar.add(transfers);
		m_MenuToolbar.addSeparator(sepSz);

		JButton goConfig = m_MenuToolbar.add(m_ConfigAction);
		goConfig.setToolTipText("Configure your account settings");
		goConfig.setFont(buttonFont);
		goConfig.setRolloverEnabled(true);
		m_MenuToolbar.addSeparator(sepSz);

		JButton goPlay = m_MenuToolbar.add(m_PlayAction);
		goPlay.setToolTipText("Start or stop game play");
		goPlay.setFont(buttonFont);
		goPlay.setRolloverEnabled(true);
		m_MenuToolbar.addSeparator(sepSz);

		JButton goMarket = m_MenuToolbar.add(m_MarketAction);
		goMarket.setToolTipText("View status of your market orders");
		goMarket.setFont(buttonFont);
		goMarket.setRolloverEnabled(true);
		m_MenuToolbar.addSeparator(sepSz);

		JButton goStats = m_MenuToolbar.add(m_StatsAction);
		goStats.setToolTipText("View global game statistics");
		goStats.setFont(buttonFont);
		goStats.setRolloverEnabled(true);
		m_MenuToolbar.addSeparator(sepSz);

		JButton goHist = m_MenuToolbar.add(m_HistAction);
		goHist.setToolTipText("View your account history");
		goHist.setFont(buttonFont);
		goHist.setRolloverEnabled(true);

		m_MenuToolbar.add(Box.createHorizontalStrut(10));

		/* Rework the JToolBar given from superclass */
		m_WorkBar.removeAll();

		m_WorkBar.add(Box.createHorizontalGlue());
		m_WorkBar.add(m_MenuToolbar);
		m_WorkBar.add(Box.createHorizontalGlue());

		m_WorkBar.setVisible(true);
	}

	
	/**
	 * Creates a new m_HomePane on each call, so the earlier panel is dropped. The countdown row
	 * appears only if initCountdown has already created the bar.
	 */
	public void buildHomePane() {
		GridBagLayout gbl = new GridBagLayout();
		m_HomePane = new JPanel(gbl);

		GridBagConstraints gbc = new GridBagConstraints();
		
		gbc.weighty = 1;
		// REMAINDER puts each component on its own row. One constraints object is reused for every
		// add, which stacks glue, toolbar, work pane, the optional countdown and glue from top to
		// bottom.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		if (m_TossCountdown != null) {
			gbc.gridheight = 5;
		}
		else {
			gbc.gridheight = 4;
		}
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.NONE;
		m_HomePane.add(Box.createVerticalGlue(), gbc);

		m_HomePane.add(m_WorkBar, gbc);

		m_HomePane.add(m_WorkPane, gbc);

		if (m_TossCountdown != null) {
			m_HomePane.add(m_TossCountdown, gbc);
		}

		m_HomePane.add(Box.createVerticalGlue(), gbc);

		m_HomePane.setBorder(null);
		m_HomePane.setBackground(new Color(32896));
	}
	
	
	public void initCountdown(int maxVal, int curVal) {
		// Example: with max 60, current 75 is clamped to 60 without logging, while 130 exceeds
		// 120, so it is logged and then clamped. With max 0, current -5 becomes 0 without a log.
		if (maxVal <= 0 || curVal > maxVal) {
			if (curVal > maxVal * 2) {
				Log.error("Illegal countdown params, " + maxVal + ", " + curVal);
			}
			curVal = maxVal;
		}
		
		boolean doingInit = false;
		if (m_TossCountdown == null) {
			// The bar is created once. Later calls reuse it and set its maximum below.
			m_TossCountdown = new JProgressBar(0, maxVal);

			doingInit = true;
			m_TossCountdown.setBorderPainted(true);
			m_TossCountdown.setStringPainted(true);
			m_TossCountdown.setForeground(Color.DARK_GRAY);
			m_TossCountdown.setPreferredSize(new Dimension(490, 20));
		}
		
		// Setting the maximum on every call lets a reused bar take a new range.
		m_TossCountdown.setMaximum(maxVal);
		m_TossCountdown.setValue(curVal);
		m_TossCountdown.setString("Seconds until next toss: " + curVal);
		// Clears the tooltip that the zero tick installs.
		m_TossCountdown.setToolTipText("");
		
		// Stops the previous timer so two timers never tick the same bar.
		if (m_CountdownTimer != null) {
			m_CountdownTimer.cancel();
		}
		m_CountdownTimer = new Timer("countdown");
		m_CountdownUpdate = new CountdownUpdater();
		// The first tick comes after one second. With fixed-rate scheduling, ticks that run late
		// are caught up in quick succession.
		m_CountdownTimer.scheduleAtFixedRate(m_CountdownUpdate,
		        1000, 1000); // 1 second delay, 1 tick/second
		
		// Only the call that creates the bar rebuilds the layout, since buildHomePane adds the
		// countdown row only when the bar exists.
		if (doingInit) {
			// rebuild the homepane
			buildHomePane();
		}
		
		revalidate();
	}


	/**
	 * The bar keeps its last value and colour. Clearing the updater makes any tick already queued
	 * on the event thread return without effect.
	 */
	public void stopCountdown() {
		if (m_CountdownTimer != null) {
			m_CountdownTimer.cancel();
		}
		m_CountdownTimer = null;
		m_CountdownUpdate = null;
	}
	
	
	/**
	 * m_HomePane must already exist. A null workPane keeps the current content but still
	 * revalidates and resets the viewport.
	 */
	public void setWorkPane(WorkPane workPane) {
		// Prep and swap in the workPane
		if (workPane != null) {
			// The pane is prepared before it is added and shown.
			workPane.prepDisplay();

			m_WorkPane.removeAll();
			m_WorkPane.add(workPane);
		}

		m_HomePane.revalidate();

		m_ScrollPane.setViewportView(m_HomePane);
	}

	
	private void setHomeAction() {
		m_HomeAction = new AbstractAction("Holdings") {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Each navigation action queues a numbered transition and performs it at once. The
				// numbers used by these actions are 3, 6, 7, 8, 9, 10 and 11.
				m_TabManager.queueTransition(3);
				m_TabManager.makeTransition();
			}
		};
	}
	
	
	private void setTransfersAction() {
		m_TransfersAction = new AbstractAction("Transfers") {
			@Override
			public void actionPerformed(ActionEvent ae) {
				m_TabManager.queueTransition(6);
				m_TabManager.makeTransition();
			}
		};
	}
	
	
	private void setConfigAction() {
		m_ConfigAction = new AbstractAction("Config") {
			@Override
			public void actionPerformed(ActionEvent ae) {
				m_TabManager.queueTransition(7);
				m_TabManager.makeTransition();
			}
		};
	}
	
	
	private void setPlayAction() {
		m_PlayAction = new AbstractAction("Play") {
			@Override
			public void actionPerformed(ActionEvent ae) {
				m_TabManager.queueTransition(8);
				m_TabManager.makeTransition();
			}
		};
	}
	
	
	private void setMarketAction() {
		m_MarketAction = new AbstractAction("Market") {
			@Override
			public void actionPerformed(ActionEvent ae) {
				m_TabManager.queueTransition(9);
				m_TabManager.makeTransition();
			}
		};
	}
	
	
	private void setStatsAction() {
		m_StatsAction = new AbstractAction("Stats") {
			@Override
			public void actionPerformed(ActionEvent ae) {
				m_TabManager.queueTransition(10);
				m_TabManager.makeTransition();
			}
		};
	}
	
	
	private void setHistAction() {
		m_HistAction = new AbstractAction("Hist") {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// The shared history pane is switched to history mode with tranche -1 before the
				// transition, so it opens on the full account history.
				ATabManager atm = (ATabManager) m_TabManager;
				HistoryPane hPane = atm.getHistoryPane();
				hPane.setHistMode(true);
				hPane.setTrancheId(-1); // -1 => query full history
				
				m_TabManager.queueTransition(11);
				m_TabManager.makeTransition();
			}
		};
	}

	
	/**
	 * Sets account bitcoin balance.
	 * 
	 * @param btc
	 *            non-negative values allowed to set
	 */
	public void setAccountBTC(double btc) {
		if (btc >= 0) {
			m_AccountBTC = btc;
		}
	}

	
	/**
	 * Sets available SBC count for placing new orders.
	 * 
	 * @param sbc
	 *            non-negative values allowed to set
	 */
	public void setAvailSBC(double sbc) {
		if (sbc >= 0) {
			m_AvailSBC = sbc;
		}
	}

	
	/**
	 * Sets available VFQ count for placing new orders.
	 * 
	 * @param vfq
	 *            non-negative values allowed to set
	 */
	public void setAvailVFQ(double vfq) {
		if (vfq >= 0) {
			m_AvailVFQ = vfq;
		}
	}

	
	/**
	 * Sets account Ibetsium balance.
	 * 
	 * @param ib
	 *            non-negative values allowed to set
	 */
	public void setAccountIB(double ib) {
		if (ib >= 0) {
			m_AccountIB = ib;
		}
	}

	
	/**
	 * Sets the current bettor ID.
	 * 
	 * @param bId
	 *            ID of 0 or greater allowed to set
	 */
	public void setBettorId(int bId) {
		if (bId >= 0) {
			m_BettorId = bId;
		}
	}


	/* ----------------------------- */
	/* Getters */
	/* ----------------------------- */

	public TrancheTableModel getTrancheModel() {
		// Built once in the constructor with an empty list. Every caller gets this same instance.
		return m_TranchesModel;
	}
	
	
	public double getAccountBTC() {
		return m_AccountBTC;
	}


	public double getAccountIB() {
		return m_AccountIB;
	}
	
	
	public double getAvailSBC() {
		return m_AvailSBC;
	}

	
	public double getAvailVFQ() {
		return m_AvailVFQ;
	}
	
	public int getBettorId() {
		return m_BettorId;
	}

	
	public JProgressBar getCountdown() {
		// Null until the first initCountdown call.
		return m_TossCountdown;
	}
	
	
	/**
	 * Takes a UTC time and converts it to the user's local time.
	 * Returns the current time if no UTC time is given.
	 */
	public Date localUTCdate(Date utc) {
		if (utc == null) {
			return new Date();
		}
		
		// Both offsets are those in effect at the moment in utc, not now. In a zone one hour ahead
		// of UTC during daylight saving, 3600000 plus 3600000 adds two hours.
		Calendar cal = Calendar.getInstance();
		// Calendar.getInstance uses the JVM's default time zone, so the result depends on the
		// machine's zone settings.
		cal.setTime(utc);
		int gmtOffsetMillis = cal.get(Calendar.ZONE_OFFSET);
		int dstOffsetMillis = cal.get(Calendar.DST_OFFSET);
		Date local = new Date(utc.getTime() + gmtOffsetMillis + dstOffsetMillis);
		
		return local;
	}
	
	
	@Override
	protected void finalize() throws Throwable {
		try {
			// java.util.Timer(String) runs a non-daemon thread, so cancelling it lets that thread
			// end. The superclass finalizer runs even if this step throws.
			if (m_CountdownTimer != null) {
				m_CountdownTimer.cancel();
				m_CountdownTimer = null;
			}
		}
		finally {
			super.finalize();
		}
	}
}
