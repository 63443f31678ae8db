package org.alrinex.spark.ui;

import java.util.ArrayList;

import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.alrinex.spark.ABCTranche;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.ui.svm.abc.ATabManager;

/**
 * Table model of the tranches of an ABC account, one row a tranche. Column 0 holds the radio
 * button that selects a tranche; the other columns follow the holdings table's tooltips.
 */
public final class TrancheTableModel extends AbstractTableModel {

	private static final String[] M_ColumnNames = {
		"", "ID", "Start", "BTC", "IB", "Value", "It", "Bet", "L", "Order", "Bonus"
	};

	private static final Class[] M_ColumnClasses = {
		JRadioButton.class, Integer.class, Double.class, Double.class, Double.class, Float.class,
		Byte.class, Double.class, Byte.class, Integer.class, Boolean.class
	};

	private ArrayList<ABCTranche> m_Tranches;

	/** One radio button per row, selected on the selected row only. */
	private ArrayList<JRadioButton> m_Selectors;

	/** Model row of the selected tranche, -1 if none. */
	private int m_SelectedRow;

	/** 0 displays only; 1 lets the user select one tranche. */
	private int m_SelectMode;

	private WalletClient m_Plugin;

	public TrancheTableModel(ArrayList tranches, WalletClient plugin) {
		m_Plugin = plugin;
		m_Tranches = new ArrayList<ABCTranche>();
		m_Selectors = new ArrayList<JRadioButton>();
		m_SelectedRow = -1;
		for (Object tra : tranches) {
			m_Tranches.add((ABCTranche) tra);
			m_Selectors.add(new JRadioButton());
		}
	}

	@Override
	public int getRowCount() {
		return m_Tranches.size();
	}

	@Override
	public int getColumnCount() {
		return M_ColumnNames.length;
	}

	@Override
	public String getColumnName(int col) {
		return M_ColumnNames[col];
	}

	@Override
	public Class<?> getColumnClass(int col) {
		return M_ColumnClasses[col];
	}

	@Override
	public Object getValueAt(int row, int col) {
		ABCTranche tra = m_Tranches.get(row);
		switch (col) {
		case 0:
			JRadioButton rb = m_Selectors.get(row);
			rb.setSelected(row == m_SelectedRow);
			return rb;
		case 1:
			return new Integer(tra.getTrancheId());
		case 2:
			return new Double(tra.getBTCStart());
		case 3:
			return new Double(tra.getBTCChipBalance());
		case 4:
			return new Double(tra.getIBBalance());
		case 5:
			return new Float(getCashOutPercent(tra));
		case 6:
			return new Byte(tra.getIteration());
		case 7:
			return new Double(tra.getBetIncrement());
		case 8:
			return new Byte(tra.getLossCount());
		case 9:
			return new Integer(tra.getOrderId());
		default:
			return Boolean.valueOf(tra.isSubsidized());
		}
	}

	/**
	 * A true value in the select column selects that row's tranche.
	 */
	@Override
	public void setValueAt(Object value, int row, int col) {
		if (col == 0 && m_SelectMode != 0 && Boolean.TRUE.equals(value)) {
			m_SelectedRow = row;
			fireSelectorsUpdated();
		}
	}

	/**
	 * Estimated cash-out value: BTC held plus IB at the current IB ratio, in percent of the BTC
	 * funded (start plus additions).
	 */
	private double getCashOutPercent(ABCTranche tra) {
		double funded = tra.getBTCStart() + tra.getBTCAdditions();
		if (funded <= 0.0) {
			return 0.0;
		}
		ATabManager atm = (ATabManager) m_Plugin.getMarketplaceTabManager();
		double ibVal = tra.getIBBalance() * atm.getStatsPane().getIBRatio();
		return (tra.getBTCChipBalance() + ibVal) / funded * 100.0;
	}

	public void setSelectMode(int mode) {
		m_SelectMode = mode;
	}

	public int getSelectMode() {
		return m_SelectMode;
	}

	public void deselectAll() {
		m_SelectedRow = -1;
		fireSelectorsUpdated();
	}

	/**
	 * Repaint the rows after a selection change. An empty range is not an update a sorted table
	 * accepts.
	 */
	private void fireSelectorsUpdated() {
		if (!m_Tranches.isEmpty()) {
			fireTableRowsUpdated(0, m_Tranches.size() - 1);
		}
	}

	/**
	 * @return the selected tranche, null if none
	 */
	public ABCTranche getSelectedTranche() {
		if (m_SelectedRow < 0) {
			return null;
		}
		return m_Tranches.get(m_SelectedRow);
	}

	public ABCTranche getTrancheAtRow(int row) {
		return m_Tranches.get(row);
	}

	/**
	 * Replace the rows with the tranches received. The selected tranche stays selected if it is
	 * still among them. The table reads the rows on the event thread, so they change there.
	 *
	 * @param tranches the account's current tranches
	 */
	public void mergeTranches(ArrayList<ABCTranche> tranches) {
		final ArrayList<ABCTranche> newTranches = new ArrayList<ABCTranche>(tranches);
		Runnable merge = new Runnable() {
			@Override
			public void run() {
				ABCTranche sel = getSelectedTranche();
				m_SelectedRow = -1;
				m_Tranches = newTranches;
				while (m_Selectors.size() < m_Tranches.size()) {
					m_Selectors.add(new JRadioButton());
				}
				for (int row = 0; row < m_Tranches.size(); row++) {
					if (sel != null && m_Tranches.get(row).getTrancheId() == sel.getTrancheId()) {
						m_SelectedRow = row;
					}
				}
				fireTableDataChanged();
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			merge.run();
		}
		else {
			SwingUtilities.invokeLater(merge);
		}
	}

	public double getBTCTotal() {
		double sum = 0.0;
		for (ABCTranche tra : m_Tranches) {
			sum += tra.getBTCChipBalance();
		}
		return sum;
	}

	public double getIBTotal() {
		double sum = 0.0;
		for (ABCTranche tra : m_Tranches) {
			sum += tra.getIBBalance();
		}
		return sum;
	}

	public double getBTCStartTotal() {
		double sum = 0.0;
		for (ABCTranche tra : m_Tranches) {
			sum += tra.getBTCStart();
		}
		return sum;
	}

	public double getBTCAdditionsTotal() {
		double sum = 0.0;
		for (ABCTranche tra : m_Tranches) {
			sum += tra.getBTCAdditions();
		}
		return sum;
	}
}
