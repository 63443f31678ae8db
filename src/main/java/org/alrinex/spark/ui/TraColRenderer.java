package org.alrinex.spark.ui;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * Header renderer for the columns of the tranche table: the column name, centred and bold. The
 * table header supplies the tooltips.
 */
public final class TraColRenderer extends JLabel implements TableCellRenderer {

	public TraColRenderer() {
		setOpaque(true);
		setHorizontalAlignment(SwingConstants.CENTER);
		setFont(new Font("SansSerif", Font.BOLD, 11));
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		setText(value == null ? "" : value.toString());
		setForeground(UIManager.getColor("TableHeader.foreground"));
		setBackground(UIManager.getColor("TableHeader.background"));
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		return this;
	}
}
