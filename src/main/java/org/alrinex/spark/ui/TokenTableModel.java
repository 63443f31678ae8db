package org.alrinex.spark.ui;

import java.util.ArrayList;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.alrinex.spark.XMLToken;
import org.alrinex.spark.XMLVoucher;

/**
 * Table model of the vouchers spent in this session, and whether the voucher publisher has
 * confirmed their tokens spent (purged). Changes are made on the event thread.
 */
public final class TokenTableModel extends AbstractTableModel {

	private ArrayList<XMLVoucher> m_Spent;
	private ArrayList<Boolean> m_Purged;

	public TokenTableModel() {
		m_Spent = new ArrayList<XMLVoucher>();
		m_Purged = new ArrayList<Boolean>();
	}

	@Override
	public int getRowCount() { return m_Spent.size(); }

	@Override
	public int getColumnCount() { return 4; }

	@Override
	public String getColumnName(int col) {
		switch (col) {
		case 0:
			return "Voucher";
		case 1:
			return "Value";
		case 2:
			return "Asset";
		default:
			return "Purged";
		}
	}

	@Override
	public Class<?> getColumnClass(int col) {
		switch (col) {
		case 0:
			return Long.class;
		case 1:
			return Double.class;
		case 2:
			return String.class;
		default:
			return Boolean.class;
		}
	}

	@Override
	public Object getValueAt(int row, int col) {
		XMLVoucher voucher = m_Spent.get(row);
		switch (col) {
		case 0:
			return voucher.getSerialNumber();
		case 1:
			return voucher.getQuantity();
		case 2:
			return voucher.getAsset();
		default:
			return m_Purged.get(row);
		}
	}

	/** Add vouchers just spent; their tokens are not purged yet. */
	public void addSpentVouchers(final ArrayList<XMLVoucher> vouchers) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				for (XMLVoucher voucher : vouchers) {
					m_Spent.add(voucher);
					m_Purged.add(Boolean.FALSE);
				}
				fireTableDataChanged();
			}
		});
	}

	/** Mark the vouchers of these tokens purged at the voucher publisher. */
	public void spendTokens(final ArrayList<XMLToken> tokens) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				for (int row = 0; row < m_Spent.size(); row++) {
					if (tokens.contains(m_Spent.get(row).getToken()))
						m_Purged.set(row, Boolean.TRUE);
				}
				fireTableDataChanged();
			}
		});
	}
}
