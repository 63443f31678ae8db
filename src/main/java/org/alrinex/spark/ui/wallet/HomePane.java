package org.alrinex.spark.ui.wallet;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;

import org.alrinex.spark.WalletClient;
import org.alrinex.spark.ui.TokenTableModel;
import org.alrinex.spark.ui.VoucherRenderer;
import org.alrinex.spark.ui.VoucherTableModel;

/**
 * The wallet's home pane: the user's vouchers, the vouchers spent in this session, and a button to
 * refresh the vouchers.
 */
public final class HomePane extends JPanel {

	/** Table font used by the voucher renderer. */
	public final Font M_TableFont;

	private WalletClient m_Plugin;
	private WTabManager m_TabManager;
	private VoucherTableModel m_VoucherModel;
	private TokenTableModel m_TokenModel;

	public HomePane(WalletClient plugin, WTabManager mgr) {
		super(new BorderLayout());
		m_Plugin = plugin;
		m_TabManager = mgr;
		M_TableFont = new Font("SansSerif", Font.PLAIN, 13);
		m_VoucherModel = new VoucherTableModel(plugin);
		m_TokenModel = new TokenTableModel();

		JPanel buttonPane = new JPanel();
		JButton refresh = new JButton(new AbstractAction("Refresh") {
			@Override
			public void actionPerformed(ActionEvent ae) {
				m_TabManager.queryDHTrecords(false);
			}
		});
		refresh.setToolTipText("Fetch your vouchers again");
		buttonPane.add(refresh);
		add(buttonPane, BorderLayout.NORTH);

		JPanel tables = new JPanel(new GridLayout(2, 1, 5, 5));
		JScrollPane vouchScroll = new JScrollPane(mkVoucherTable());
		vouchScroll.setBorder(new TitledBorder("Your vouchers"));
		tables.add(vouchScroll);
		JTable tokTable = new JTable(m_TokenModel);
		tokTable.setPreferredScrollableViewportSize(new Dimension(460, 80));
		JScrollPane tokScroll = new JScrollPane(tokTable);
		tokScroll.setBorder(new TitledBorder("Vouchers spent"));
		tables.add(tokScroll);
		add(tables, BorderLayout.CENTER);
	}

	public VoucherTableModel getVoucherModel() { return m_VoucherModel; }

	public TokenTableModel getTokenModel() { return m_TokenModel; }

	/** Show the vouchers only: no selecting on this pane. */
	public void prepDisplay() {
		m_VoucherModel.setSelectMode(0);
	}

	/** Build a voucher table on the wallet's voucher model, drawn by a VoucherRenderer. In
	 * select mode 1 a click on a select box selects or deselects its voucher.
	 * 
	 * @return the new table
	 */
	public JTable mkVoucherTable() {
		final JTable vTab = new JTable(m_VoucherModel);
		VoucherRenderer vr = new VoucherRenderer(m_VoucherModel, m_Plugin);
		vTab.setDefaultRenderer(JCheckBox.class, vr);
		vTab.setDefaultRenderer(Double.class, vr);
		vTab.setDefaultRenderer(Date.class, vr);
		vTab.setAutoCreateRowSorter(true);
		vTab.setRowHeight(24);
		vTab.setPreferredScrollableViewportSize(new Dimension(460, 140));
		vTab.setFillsViewportHeight(true);
		vTab.getColumnModel().getColumn(0).setMaxWidth(50);
		vTab.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent me) {
				int row = vTab.rowAtPoint(me.getPoint());
				int col = vTab.columnAtPoint(me.getPoint());
				if (row >= 0 && col >= 0 && m_VoucherModel.getSelectMode() == 1
						&& vTab.convertColumnIndexToModel(col) == 0)
					m_VoucherModel.toggleSelect(vTab.convertRowIndexToModel(row));
			}
		});
		return vTab;
	}
}
