package org.alrinex.spark.ui.svm.abc;

import java.awt.BorderLayout;

import javax.swing.SwingUtilities;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.ABCClientBlock;
import org.alrinex.spark.ABCListener;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.ui.svm.LoginPane;
import org.alrinex.spark.ui.svm.MTabManager;
import org.alrinex.spark.ui.svm.WorkPane;

/**
 * The Marketplace tab for the ABC game. Transitions: 1 login screen, 3 Holdings, 5 logout,
 * 6 Transfers, 7 Config, 8 Play, 9 Market, 10 Stats, 11 History.
 */
public final class ATabManager extends MTabManager {

	private AHomePane m_Home;

	private HoldingsPane m_HoldingsPane;

	private ConfigPane m_ConfigPane;

	private PlayPane m_PlayPane;

	private StatsPane m_StatsPane;

	private MarketPane m_MarketPane;

	private HistoryPane m_HistoryPane;

	private TransfersPane m_TransfersPane;

	/** The pane on show. */
	private WorkPane m_CurrentPane;

	public ATabManager(WalletClient plugin) {
		super(plugin);
		m_Home = new AHomePane(plugin, this);
		m_LoginPane = new LoginPane(plugin, m_Home, this);
		m_HoldingsPane = new HoldingsPane(plugin, m_Home, this);
		m_StatsPane = new StatsPane(plugin, m_Home, this);
		m_ConfigPane = new ConfigPane(plugin, m_Home, this);
		m_PlayPane = new PlayPane(plugin, m_Home, this);
		m_MarketPane = new MarketPane(plugin, m_Home, this);
		m_TransfersPane = new TransfersPane(plugin, m_Home, this);
		// The history pane takes its toss range from the config pane
		m_HistoryPane = new HistoryPane(plugin, m_Home, this);
		m_Home.buildHomePane();

		setLayout(new BorderLayout());
		add(m_Home, BorderLayout.CENTER);

		queueTransition(1);
		makeTransition();
	}

	/**
	 * Show the screen of the queued transition, on the event thread, and send the requests for
	 * the data it shows.
	 */
	@Override
	public void makeTransition() {
		final int state = m_NextState;
		Runnable trans = new Runnable() {
			@Override
			public void run() {
				doTransition(state);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			trans.run();
		}
		else {
			SwingUtilities.invokeLater(trans);
		}
	}

	private void doTransition(int state) {
		switch (state) {
		case 1:
			m_Home.stopCountdown();
			showPane(m_LoginPane);
			break;
		case 3:
			showPane(m_HoldingsPane);
			break;
		case 5:
			m_LoginPane.logout();
			break;
		case 6:
			showPane(m_TransfersPane);
			break;
		case 7:
			showPane(m_ConfigPane);
			m_ConfigPane.queryAcctConfig(false);
			break;
		case 8:
			// Betting state and queued deployments come with the account details
			showPane(m_PlayPane);
			Runnable getPlay = new Runnable() {
				@Override
				public void run() {
					queryPlay();
				}
			};
			new Thread(getPlay).start();
			break;
		case 9:
			showPane(m_MarketPane);
			m_MarketPane.queryOrders(false);
			break;
		case 10:
			showPane(m_StatsPane);
			break;
		case 11:
			showPane(m_HistoryPane);
			queryHistory(true);
			break;
		default:
			Log.error("Unknown marketplace transition, " + state);
		}
	}

	private void showPane(WorkPane pane) {
		m_CurrentPane = pane;
		m_Home.setWorkPane(pane);
	}

	/**
	 * Redisplay a pane with the data just received, if it is still the one on show.
	 */
	private void refreshPane(final WorkPane pane) {
		Runnable redo = new Runnable() {
			@Override
			public void run() {
				if (m_CurrentPane == pane) {
					m_Home.setWorkPane(pane);
				}
			}
		};
		SwingUtilities.invokeLater(redo);
	}

	/**
	 * Query the account details, which hold the betting state and the queued deployments, and
	 * redisplay the Play pane from them.
	 */
	public void queryPlay() {
		if (m_ConfigPane.queryAcctConfig(true)) {
			refreshPane(m_PlayPane);
		}
	}

	/**
	 * Query the balances and the tranches of the account.
	 *
	 * @param synchronous true to redisplay the holdings once the replies are in
	 */
	public void queryAcctData(boolean synchronous) {
		String sessId = m_LoginPane.getSessionId();
		String abcId = m_Plugin.getLoginSecrets().getSVMId();
		ABCClientBlock balBlock = new ABCClientBlock();
		balBlock.setOpcode("REQ_balances");
		balBlock.setSessionId(sessId);
		ABCClientBlock traBlock = new ABCClientBlock();
		traBlock.setOpcode("REQ_tranches");
		traBlock.setSessionId(sessId);

		ABCListener abcListener = (ABCListener) m_Plugin.getSVMListener();
		if (!abcListener.sendRequest(balBlock) || !abcListener.sendRequest(traBlock)) {
			Log.error("Account data request failed to ABC Id " + abcId);
			showError("cannot get account data at ABC " + abcId, "failure sending account data request");
			return;
		}
		if (synchronous) {
			refreshPane(m_HoldingsPane);
		}
	}

	/**
	 * Query the game statistics; the stats pane records and shows them.
	 *
	 * @param synchronous true to wait for the reply
	 */
	public void queryStats(boolean synchronous) {
		String abcId = m_Plugin.getLoginSecrets().getSVMId();
		ABCClientBlock statsBlock = new ABCClientBlock();
		statsBlock.setOpcode("REQ_stats");
		statsBlock.setSessionId(m_LoginPane.getSessionId());

		ABCListener abcListener = (ABCListener) m_Plugin.getSVMListener();
		boolean sent;
		if (synchronous) {
			sent = abcListener.sendRequest(statsBlock);
		}
		else {
			sent = abcListener.sendAsyncRequest(statsBlock);
		}
		if (!sent) {
			Log.error("Stats request failed to ABC Id " + abcId);
			showError("cannot get game stats at ABC " + abcId, "failure sending stats request");
			return;
		}
		if (synchronous) {
			// The first stats add the toss countdown, which rebuilds the home layout
			Runnable reshow = new Runnable() {
				@Override
				public void run() {
					m_Home.setWorkPane(null);
				}
			};
			SwingUtilities.invokeLater(reshow);
		}
	}

	/**
	 * Query the history the history pane is set up for: a tranche Id of -1 asks for the whole
	 * account, any other Id for that tranche. The account details come first, since the graphs
	 * are drawn against the bankroll; without them the sliders keep the range the user chose.
	 */
	void queryHistory(final boolean withConfig) {
		final String abcId = m_Plugin.getLoginSecrets().getSVMId();
		final ABCClientBlock histBlock = new ABCClientBlock();
		histBlock.setSessionId(m_LoginPane.getSessionId());
		int tId = m_HistoryPane.getTrancheId();
		if (tId == -1) {
			histBlock.setOpcode("REQ_account_hist");
		}
		else {
			histBlock.setOpcode("REQ_tranche_hist");
			histBlock.setTrancheId(tId);
		}
		m_HistoryPane.setCursor(AWorkPane.M_WaitCursor);
		Runnable getHist = new Runnable() {
			@Override
			public void run() {
				if (withConfig && !m_ConfigPane.queryAcctConfig(true)) {
					m_HistoryPane.setCursor(null);
					return;
				}
				ABCListener abcListener = (ABCListener) m_Plugin.getSVMListener();
				if (!abcListener.sendRequest(histBlock)) {
					Log.error("History request failed to ABC Id " + abcId);
					showError("cannot get history at ABC " + abcId, "failure sending history request");
					m_HistoryPane.setCursor(null);
				}
			}
		};
		new Thread(getHist).start();
	}

	public HoldingsPane getHoldingsPane() {
		return m_HoldingsPane;
	}

	public ConfigPane getConfigPane() {
		return m_ConfigPane;
	}

	public PlayPane getPlayPane() {
		return m_PlayPane;
	}

	public StatsPane getStatsPane() {
		return m_StatsPane;
	}

	public MarketPane getMarketPane() {
		return m_MarketPane;
	}

	public HistoryPane getHistoryPane() {
		return m_HistoryPane;
	}

	public TransfersPane getTransfersPane() {
		return m_TransfersPane;
	}
}
