/*
 * Starts one rig for the whole class and waits until the wallet's voucher model holds four rows
 * before any test runs. The first test reads the table as Swing would paint it, keeping the column
 * 3 background and column 1 tooltip of each row by voucher quantity. It then checks that column 2
 * equals quantity times the asset's rate setting. The second test sets up a 2.0 SBC payment with
 * SBC vouchers selected and clicks Pay. It expects a refusal dialog and an unchanged SBC balance.
 */
package org.alrinex.spark.ui.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;
import java.util.concurrent.Callable;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.alrinex.spark.TestRig;
import org.alrinex.spark.WebMessage;
import org.alrinex.spark.XMLVoucher;
import org.alrinex.spark.ui.VoucherTableModel;
import org.alrinex.spark.ui.svm.Gui;
import org.alrinex.stub.ofs.OfsKeys;
import org.alrinex.stub.ofs.VoucherPublisherService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The voucher table of the Wallet tab, and the payment rule that an amount above the selected
 * vouchers' sum is refused.
 */
public class VoucherTableTest {

	/**
	 * Shared by both tests and set once in startRig, so both see the same rig state.
	 */
	private static WTabManager s_Wtm;
	private static VoucherTableModel s_Vouchers;

	@BeforeClass
	public static void startRig() throws Exception {
		TestRig.start();
		s_Wtm = TestRig.plugin.getWalletTabManager();
		s_Vouchers = s_Wtm.getHomePane().getVoucherModel();
		Gui.start(s_Wtm);
		// the demo user's four vouchers, fetched at start-up
		assertTrue(Gui.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return s_Vouchers.getRowCount() == 4;
			}
		}));
	}

	@AfterClass
	public static void stopRig() throws Exception {
		TestRig.stop();
	}

	@Test
	public void vouchersShownShadedAndEstimated() throws Exception {
		// Results are kept by quantity rather than by row, so the checks do not depend on the
		// order in which the table shows its rows.
		final HashMap<Double, Color> shade = new HashMap<Double, Color>();
		final HashMap<Double, String> valueTip = new HashMap<Double, String>();
		Gui.onEdt(new Runnable() {
			public void run() {
				// The scroll pane is found by position: child 1 of the home pane, then that
				// child's child 0. If the pane's layout changes, these casts fail.
				JScrollPane scroll = (JScrollPane) ((JComponent) s_Wtm.getHomePane()
						.getComponent(1)).getComponent(0);
				JTable table = (JTable) scroll.getViewport().getView();
				for (int row = 0; row < table.getRowCount(); row++) {
					// convertRowIndexToModel maps the view row to the model row, so the quantity
					// matches the rendered cell even when the table is sorted.
					double qty = s_Vouchers.getVoucherAtRow(table.convertRowIndexToModel(row))
							.getQuantity();
					// prepareRenderer returns the component as it would be painted, so its
					// background is the colour the renderer chose for that row.
					Component expires = table.prepareRenderer(table.getCellRenderer(row, 3), row, 3);
					shade.put(qty, expires.getBackground());
					JComponent value = (JComponent) table.prepareRenderer(
							table.getCellRenderer(row, 1), row, 1);
					valueTip.put(qty, value.getToolTipText());
				}
			}
		});
		// 0.25 SBC expires in 6 days, 40 VFQ in 21, 1.5 SBC in 200
		assertEquals(new Color(0xFEA98D), shade.get(0.25));
		assertEquals(new Color(0xFEE26F), shade.get(40.0));
		// Only inequality is checked: the 200-day voucher must not get the 21-day shade.
		assertFalse(new Color(0xFEE26F).equals(shade.get(1.5)));
		assertTrue(valueTip.get(1.5).contains("Signature is valid."));
		// This loop walks model rows, not view rows. For example, quantity 40 at a rate setting of
		// 0.5 must show 20.0, within 1e-6.
		for (int row = 0; row < 4; row++) {
			XMLVoucher v = s_Vouchers.getVoucherAtRow(row);
			double rate = Double.parseDouble(TestRig.plugin.getSettings().getProperty("rate." + v.getAsset()));
			assertEquals(v.getQuantity() * rate, (Double) s_Vouchers.getValueAt(row, 2), 1e-6);
		}
	}

	@Test
	public void paymentAboveSelectedSumIsRefused() throws Exception {
		// The 2.0 SBC asked is more than the 1.75 SBC that the user's SBC vouchers hold (0.25 +
		// 1.5).
		final WebMessage msg = new WebMessage();
		msg.setAmount(2.0);
		msg.setVSnumber(OfsKeys.ABC_WALLET_VS);
		msg.setIssuer("SBC");
		msg.setCurrency("BTC");
		msg.setDecoded(true);
		Gui.onEdt(new Runnable() {
			public void run() {
				s_Wtm.getPaymentPane().setSelectedSiteMsg(msg);
				s_Vouchers.selectIssuer("SBC");
				s_Wtm.queueTransition(22);
				s_Wtm.makeTransition();
			}
		});
		// The Pay click is made outside the onEdt task, after the message and the SBC selection
		// are already in place.
		Gui.click(s_Wtm.getPaymentPane(), "Pay");
		assertTrue(Gui.dialogs(5000).contains("amount is more than the selected vouchers hold"));
		// 1.75 is the starting 0.25 + 1.5, which proves no SBC left the user's wallet.
		assertEquals(1.75, VoucherPublisherService.get().balance(OfsKeys.USER_VS, "SBC"), 1e-9);
	}
}
