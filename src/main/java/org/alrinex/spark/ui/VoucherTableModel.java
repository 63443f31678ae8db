package org.alrinex.spark.ui;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.table.AbstractTableModel;

import org.alrinex.spark.WalletClient;
import org.alrinex.spark.XMLVoucher;

/**
 * Table model of the wallet's vouchers: a select box, the face value, its estimated value in
 * the user's value currency, and the expiration. Select mode 0 shows the vouchers only; in
 * select mode 1 the user picks the vouchers to pay with.
 */
public final class VoucherTableModel extends AbstractTableModel {

	private WalletClient m_Plugin;
	private ArrayList<XMLVoucher> m_Vouchers;
	private ArrayList<JCheckBox> m_Selects;
	private int m_SelectMode;

	public VoucherTableModel(WalletClient plugin) {
		m_Plugin = plugin;
		m_Vouchers = new ArrayList<XMLVoucher>();
		m_Selects = new ArrayList<JCheckBox>();
	}

	@Override
	public int getRowCount() { return m_Vouchers.size(); }

	@Override
	public int getColumnCount() { return 4; }

	@Override
	public String getColumnName(int col) {
		switch (col) {
		case 0:
			return "Select";
		case 1:
			return "Value";
		case 2:
			return "Est. " + m_Plugin.getUserPreferences().getValueCurrency();
		default:
			return "Expires";
		}
	}

	@Override
	public Class<?> getColumnClass(int col) {
		switch (col) {
		case 0:
			return JCheckBox.class;
		case 1:
		case 2:
			return Double.class;
		default:
			return Date.class;
		}
	}

	@Override
	public Object getValueAt(int row, int col) {
		XMLVoucher voucher = getVoucherAtRow(row);
		if (voucher == null)
			return null;
		switch (col) {
		case 0:
			return m_Selects.get(row);
		case 1:
			return voucher.getQuantity();
		case 2:
			// the estimate needs the rate of one unit of the asset in the value currency
			String rate = m_Plugin.getSettings().getProperty("rate." + voucher.getAsset());
			if (rate == null)
				return null;
			return voucher.getQuantity() * Double.parseDouble(rate);
		default:
			return voucher.getExpiration();
		}
	}

	/** @return the voucher at a model row, or null when there is no such row */
	public XMLVoucher getVoucherAtRow(int row) {
		if (row < 0 || row >= m_Vouchers.size())
			return null;
		return m_Vouchers.get(row);
	}

	/** @return the publisher's key, which signs the vouchers */
	public PublicKey getSigKey() {
		return m_Plugin.getLoginSecrets().getVPKey();
	}

	public int getSelectMode() { return m_SelectMode; }

	public void setSelectMode(int mode) {
		m_SelectMode = mode;
		fireTableDataChanged();
	}

	/** Replace the vouchers shown; none is selected. */
	public void setVouchers(ArrayList<XMLVoucher> vouchers) {
		m_Vouchers = vouchers;
		m_Selects = new ArrayList<JCheckBox>(vouchers.size());
		for (int idx = 0; idx < vouchers.size(); idx++)
			m_Selects.add(new JCheckBox());
		fireTableDataChanged();
	}

	public void toggleSelect(int row) {
		JCheckBox cb = m_Selects.get(row);
		cb.setSelected(!cb.isSelected());
		fireTableRowsUpdated(row, row);
	}

	/** Select exactly the vouchers of one issuer. */
	public void selectIssuer(String issuer) {
		for (int row = 0; row < m_Vouchers.size(); row++)
			m_Selects.get(row).setSelected(m_Vouchers.get(row).getIssuer().equals(issuer));
		fireTableDataChanged();
	}

	public ArrayList<XMLVoucher> getSelectedVouchers() {
		ArrayList<XMLVoucher> selected = new ArrayList<XMLVoucher>();
		for (int row = 0; row < m_Vouchers.size(); row++) {
			if (m_Selects.get(row).isSelected())
				selected.add(m_Vouchers.get(row));
		}
		return selected;
	}

	/** @return the total quantity of the vouchers of an asset */
	public double getVoucherAssetSum(String asset) {
		double sum = 0.0;
		for (XMLVoucher voucher : m_Vouchers) {
			if (voucher.getAsset().equals(asset))
				sum += voucher.getQuantity();
		}
		return sum;
	}
}
