package org.alrinex.spark.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;

import org.alrinex.spark.WalletClient;
import org.alrinex.spark.ui.svm.abc.ATabManager;

/**
 * Editor of the select column of the tranche table. A click on a row's radio button selects
 * that tranche in the model and tells the holdings pane, which sets its buttons.
 */
public final class TrancheSelector extends AbstractCellEditor implements TableCellEditor, ActionListener {

	private WalletClient m_Plugin;

	private TrancheTableModel m_TrancheModel;

	private JRadioButton m_Button;

	public TrancheSelector(WalletClient plugin, TrancheTableModel model) {
		m_Plugin = plugin;
		m_TrancheModel = model;
		m_Button = new JRadioButton();
		m_Button.setHorizontalAlignment(SwingConstants.CENTER);
		m_Button.addActionListener(this);
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
			int row, int column) {
		int realRow = table.convertRowIndexToModel(row);
		m_Button.setSelected(m_TrancheModel.getSelectedTranche() == m_TrancheModel.getTrancheAtRow(realRow));
		return m_Button;
	}

	/**
	 * The edit always selects the row edited; the table hands this value to the model.
	 */
	@Override
	public Object getCellEditorValue() {
		return Boolean.TRUE;
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		stopCellEditing();
		ATabManager atm = (ATabManager) m_Plugin.getMarketplaceTabManager();
		atm.getHoldingsPane().trancheSelectChanged();
	}
}
