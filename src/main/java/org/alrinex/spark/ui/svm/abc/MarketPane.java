/*
 * Shows the account's open market orders in a read-only table. The Refresh button sends an
 * asynchronous REQ_order_book request and sets the wait cursor. recordOrders takes the
 * REP_order_book reply, clears the cursor, keeps a copy of the orders and schedules prepDisplay on
 * the event thread, which rebuilds the table rows from m_Orders. m_Orders is the state shared
 * between the reply handler and the display.
 */
package org.alrinex.spark.ui.svm.abc;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.ABCBlock;
import org.alrinex.spark.ABCClientBlock;
import org.alrinex.spark.ABCListener;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.ui.svm.MTabManager;

/**
 * Work pane listing the open market orders of the account's tranches, to buy or sell IB.
 */
public final class MarketPane extends AWorkPane {

	private static final String[] M_OrderColumns = {
		"Order", "Tranche", "IB", "First toss", "Age", "Sale policy", "Purchase policy"
	};

	private AbstractAction m_RefreshAction;

	private JButton m_RefreshButton;

	private DefaultTableModel m_OrderModel;

	private JTable m_OrderTable;

	/**
	 * Last order list received; it stays empty until the first valid reply, so the table shows no
	 * rows before that.
	 */
	private ArrayList<ABCBlock.OpenOrder> m_Orders;

	public MarketPane(WalletClient plugin, AHomePane home, ATabManager mgr) {
		super(plugin, home, mgr);
		m_UserInstructs = "This panel lists the open orders of your tranches to buy or sell "
				+ "InsurBucks (IB).  An order settles on a later toss according to the discount "
				+ "policy in force.<br/><br/>Use the Refresh button after a toss to obtain the "
				+ "latest orders.";
		m_Orders = new ArrayList<ABCBlock.OpenOrder>();

		m_RefreshAction = new AbstractAction("Refresh") {
			@Override
			public void actionPerformed(ActionEvent ae) {
				queryOrders(false);
			}
		};
		m_RefreshButton = new JButton(m_RefreshAction);
		m_RefreshButton.setFont(MTabManager.M_ButtonFont);
		m_RefreshButton.setToolTipText("Query the game server for your latest orders");
		// The base row is cleared, then a 380-pixel strut pushes the single Refresh button to the
		// right.
		m_ButtonPane.removeAll();
		m_ButtonPane.add(Box.createHorizontalStrut(380));
		m_ButtonPane.add(m_RefreshButton);

		// Cells are read-only; the model is refilled from m_Orders on every display.
		m_OrderModel = new DefaultTableModel(M_OrderColumns, 0) {
			@Override
			public boolean isCellEditable(int row, int col) {
				return false;
			}
		};
		m_OrderTable = new JTable(m_OrderModel);
		m_OrderTable.setPreferredScrollableViewportSize(new Dimension(460, 200));
		m_OrderTable.setFillsViewportHeight(true);
		m_OrderTable.setAutoCreateRowSorter(true);
	}

	@Override
	public void prepDisplay() {
		buildScreenLabel("Open market orders of your tranches");
		// The default locale's format, set to exactly four decimals, so 1234.5 IB shows as
		// 1,234.5000 where the locale groups with commas.
		DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
		df.setMaximumFractionDigits(4);
		df.setMinimumFractionDigits(4);
		df.setGroupingSize(3);

		// Rows are cleared first, so each display shows only the latest orders, with no duplicates
		// from an earlier reply.
		m_OrderModel.setRowCount(0);
		for (ABCBlock.OpenOrder ord : m_Orders) {
			Object[] row = {
				new Integer(ord.m_OrderId), new Integer(ord.m_TrancheId), df.format(ord.m_IB),
				new Long(ord.m_FirstToss), new Byte(ord.m_Age), ord.m_SalePolicy, ord.m_PurchPolicy
			};
			m_OrderModel.addRow(row);
		}
		if (m_Orders.isEmpty()) {
			m_OrderTable.setToolTipText("Your tranches have no open orders");
		}
		else {
			m_OrderTable.setToolTipText(m_Orders.size() + " open orders");
		}
		m_WorkArea.setViewportView(m_OrderTable);
		revalidate();
	}

	/**
	 * Query the open orders of the account.
	 *
	 * @param synchronous not used: the orders are shown when the reply arrives
	 */
	public void queryOrders(boolean synchronous) {
		// The id is used only in the failure messages.
		String abcId = m_Plugin.getLoginSecrets().getSVMId();
		ABCClientBlock ordBlock = new ABCClientBlock();
		ordBlock.setOpcode("REQ_order_book");
		ordBlock.setSessionId(m_TabManager.getLoginPane().getSessionId());
		ABCListener abcListener = (ABCListener) m_Plugin.getSVMListener();
		setCursor(M_WaitCursor);
		// The wait cursor is cleared here only when the send fails; otherwise recordOrders clears
		// it.
		if (!abcListener.sendAsyncRequest(ordBlock)) {
			Log.error("Order book request failed to ABC Id " + abcId);
			m_TabManager.showError("cannot get open orders at ABC " + abcId, "failure sending order book request");
			setCursor(null);
		}
	}

	/**
	 * Record the open orders received and show them.
	 *
	 * @param orders the order book reply
	 */
	public void recordOrders(ABCBlock orders) {
		// The cursor is cleared before the check, so a null or wrong reply still ends the wait.
		setCursor(null);
		if (orders == null || !orders.getOpcode().equalsIgnoreCase("REP_order_book")) {
			Log.error("recordOrders(): not an order book message");
			return;
		}
		// A new list replaces the old one, so m_Orders is never the reply's own list.
		m_Orders = new ArrayList<ABCBlock.OpenOrder>(orders.getOpenOrders());
		Runnable show = new Runnable() {
			@Override
			public void run() {
				prepDisplay();
			}
		};
		// prepDisplay changes Swing components, so it is run on the event thread.
		SwingUtilities.invokeLater(show);
	}
}
