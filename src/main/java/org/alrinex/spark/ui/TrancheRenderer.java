/*
 * Draws each cell of the tranche table and picks the format by the runtime type of the value the
 * model returns: Double amounts with four decimals, Float as a cash-out percentage, Boolean as Yes
 * or No, and Integer or Byte as plain text. The tranche is looked up at the model row, so its
 * active state can grey the whole row. The select column's radio button is restyled and returned
 * itself, and the font comes from the holdings pane through the plugin's tab manager.
 */
package org.alrinex.spark.ui;

import java.awt.Color;
import java.awt.Component;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.ABCTranche;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.ui.svm.abc.ATabManager;

/**
 * Cell renderer for a row of a TrancheTableModel. Amounts show with four decimals, the cash-out
 * value as a percentage (red below 100%), and rows of inactive tranches in gray. The select
 * column shows its radio button while the table is in select mode.
 */
public final class TrancheRenderer extends JLabel implements TableCellRenderer {

	/**
	 * One padding border, shared by every text cell.
	 */
	private Border m_Border;

	private TrancheTableModel m_TrancheModel;

	private WalletClient m_Plugin;

	public TrancheRenderer(TrancheTableModel model, WalletClient plugin) {
		m_TrancheModel = model;
		m_Plugin = plugin;
		setOpaque(true);
		m_Border = new EmptyBorder(1, 3, 1, 3);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object colValue, boolean isSelected,
			boolean hasFocus, int row, int column) {
		// Sorting can reorder the rows, so the tranche is found by its model row. The stripes
		// below use the view row, so they follow the order on screen.
		int realRow = table.convertRowIndexToModel(row);
		ABCTranche tranche = m_TrancheModel.getTrancheAtRow(realRow);
		if (colValue == null) {
			return null;
		}

		Color offWhite = UIManager.getColor("Table.alternateRowColor");
		// Even view rows are white and odd rows take the look-and-feel's alternate colour. For
		// example, view row 3 is off-white.
		Color back = (row % 2 != 1) ? Color.WHITE : offWhite;

		if (colValue instanceof JRadioButton) {
			if (m_TrancheModel.getSelectMode() == 0) {
				return null;
			}
			JRadioButton rb = (JRadioButton) colValue;
			rb.setToolTipText("Click here to select tranche " + tranche.getTrancheId());
			rb.setOpaque(true);
			rb.setHorizontalAlignment(SwingConstants.CENTER);
			rb.setBackground(back);
			return rb;
		}

		ATabManager atm = (ATabManager) m_Plugin.getMarketplaceTabManager();
		setFont(atm.getHoldingsPane().M_TableFont);
		// This label draws every cell, so each property is set again on every call. Otherwise one
		// cell's tooltip or alignment would carry over to the next.
		setBackground(back);
		setForeground(tranche.isActive() ? UIManager.getColor("Table.foreground") : Color.GRAY);
		setHorizontalAlignment(SwingConstants.TRAILING);
		setToolTipText(null);

		// A new formatter is made for each cell in the default locale. With grouping by threes,
		// 1234.5 shows as "1,234.5000" in an English locale.
		DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
		df.setGroupingSize(3);
		if (colValue instanceof Double) {
			df.setMaximumFractionDigits(4);
			df.setMinimumFractionDigits(4);
			setText(df.format(((Double) colValue).doubleValue()));
			// Model column 2 is Start, and converting the index keeps this tooltip on that column
			// after the user moves columns.
			if (table.convertColumnIndexToModel(column) == 2) {
				setToolTipText("Start " + df.format(tranche.getBTCStart()) + " BTC, plus additions "
						+ df.format(tranche.getBTCAdditions()) + " BTC");
			}
		}
		else if (colValue instanceof Float) {
			float pct = ((Float) colValue).floatValue();
			df.setMaximumFractionDigits(2);
			df.setMinimumFractionDigits(2);
			setText(df.format(pct) + "%");
			if (tranche.isActive()) {
				// For example, 99.99 shows red and 100.00 dark green. Inactive rows keep their
				// grey.
				setForeground(pct < 100.0f ? Color.RED : Color.GREEN.darker());
			}
			setToolTipText("Estimated cash-out value of tranche " + tranche.getTrancheId());
		}
		else if (colValue instanceof Boolean) {
			setHorizontalAlignment(SwingConstants.CENTER);
			setText(((Boolean) colValue).booleanValue() ? "Yes" : "No");
		}
		else if (colValue instanceof Integer || colValue instanceof Byte) {
			setText(colValue.toString());
			if (!tranche.isActive()) {
				setToolTipText("Tranche " + tranche.getTrancheId() + " is not active");
			}
		}
		else {
			Log.error("Unexpected column type in tranche renderer, " + colValue.getClass());
			setText("column type error");
		}
		setBorder(m_Border);
		return this;
	}
}
