/*
 * Logs in to ABC once by creating an account, then waits for a session id, 2.5 SBC available in
 * the game, four vouchers and a Transfers button. Tests run in name order and share static state,
 * so each test starts where the previous one left off. The deposit comes first: it moves 1.0 SBC
 * from the wallet to ABC. The pick-up withdrawal comes next, and the manually processed withdrawal
 * comes last. That last test builds a signed, encrypted reply itself and hands it straight to the
 * SVM listener.
 */
package org.alrinex.spark.ui.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.swing.AbstractButton;

import org.alrinex.spark.ABCBlock;
import org.alrinex.spark.EncodingUtils;
import org.alrinex.spark.SVGSVMIQ;
import org.alrinex.spark.TestRig;
import org.alrinex.spark.ui.VoucherTableModel;
import org.alrinex.spark.ui.svm.Gui;
import org.alrinex.spark.ui.svm.LoginPane;
import org.alrinex.spark.ui.svm.abc.AHomePane;
import org.alrinex.spark.ui.svm.abc.ATabManager;
import org.alrinex.spark.ui.svm.abc.TransfersPane;
import org.alrinex.stub.ofs.OfsKeys;
import org.alrinex.stub.ofs.VoucherPublisherService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A deposit paid from the wallet and confirmed to ABC, and a withdrawal picked up in the wallet,
 * after logging in to ABC.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WalletTransfersTest {

	private static ATabManager s_Atm;
	private static AHomePane s_Home;
	private static TransfersPane s_Transfers;
	private static WTabManager s_Wtm;
	private static VoucherTableModel s_Vouchers;

	@BeforeClass
	public static void startRig() throws Exception {
		TestRig.start();
		s_Atm = (ATabManager) TestRig.plugin.getMarketplaceTabManager();
		s_Home = (AHomePane) s_Atm.getComponent(0);
		s_Transfers = s_Atm.getTransfersPane();
		s_Wtm = TestRig.plugin.getWalletTabManager();
		s_Vouchers = s_Wtm.getHomePane().getVoucherModel();
		Gui.start(s_Atm);
		final LoginPane login = s_Atm.getLoginPane();
		Gui.click(login, "Create Account");
		assertTrue(Gui.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The game's SBC is compared with ==, so only the exact value 2.5 ends the wait.
				return !login.getSessionId().isEmpty() && s_Home.getAvailSBC() == 2.5
						&& s_Vouchers.getRowCount() == 4 && Gui.button(s_Home, "Transfers") != null;
			}
		}));
	}

	@AfterClass
	public static void stopRig() throws Exception {
		TestRig.stop();
	}

	@Test
	public void depositPaidInWalletAndConfirmed() throws Exception {
		Gui.show(s_Home, "Transfers", s_Transfers);
		// Field 0 of the transfers pane takes the deposit amount; the withdrawal uses field 2.
		Gui.type(s_Transfers, 0, "1.0");
		// the escrow payment waits in the wallet's payment pane, SBC vouchers selected
		Gui.show(s_Transfers, "Deposit", s_Wtm.getPaymentPane());
		Gui.click(s_Wtm.getPaymentPane(), "Pay");
		assertTrue(Gui.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// 2.5 + 1.0 deposited gives 3.5.
				return s_Home.getAvailSBC() == 3.5;
			}
		}));
		assertTrue(Gui.dialogs(5000).contains("was sent to " + OfsKeys.ABC_WALLET_VS + " successfully"));
		VoucherPublisherService vp = VoucherPublisherService.get();
		// The user's SBC goes from 1.75 to 0.75 after paying 1.0.
		assertEquals(0.75, vp.balance(OfsKeys.USER_VS, "SBC"), 1e-9);
		assertEquals(11.0, vp.balance(OfsKeys.ABC_WALLET_VS, "SBC"), 1e-9);
		assertTrue(Gui.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The wallet's voucher table must catch up with the service balance of 0.75 as
				// well.
				return s_Vouchers.getVoucherAssetSum("SBC") == 0.75
						&& s_Wtm.getHomePane().getTokenModel().getRowCount() == 2;
			}
		}));
	}

	@Test
	public void withdrawalPickedUpInWallet() throws Exception {
		// Both balances are read first so the expected values are relative. After the deposit,
		// 0.75 and 3.5 become 1.25 and 3.0.
		final double walletSBC = VoucherPublisherService.get().balance(OfsKeys.USER_VS, "SBC");
		final double gameSBC = s_Home.getAvailSBC();
		Gui.show(s_Home, "Transfers", s_Transfers);
		Gui.type(s_Transfers, 2, "0.5");
		Gui.click(s_Transfers, "Withdraw");
		assertTrue(Gui.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AbstractButton pickUp = Gui.button(s_Transfers, "Pick Up");
				return pickUp != null && pickUp.isShowing();
			}
		}));
		Gui.click(s_Transfers, "Pick Up");
		assertTrue(Gui.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A tolerance is used instead of ==, since these are sums of doubles.
				return Math.abs(s_Vouchers.getVoucherAssetSum("SBC") - (walletSBC + 0.5)) < 1e-9
						&& Math.abs(s_Home.getAvailSBC() - (gameSBC - 0.5)) < 1e-9;
			}
		}));
	}

	@Test
	public void withdrawalProcessedManuallyLeavesTransfersUsable() throws Exception {
		Gui.start(s_Atm);
		// the reply to a withdrawal names no ABC wallet: it is processed by hand, nothing to pick up
		ABCBlock rep = new ABCBlock();
		// The reply sets no wallet id, so it names no ABC wallet. Trans id 99 is the id carried in
		// this reply.
		rep.setOpcode("REP_wallet_xfer");
		rep.setTransId(99);
		String body = rep.getXML();
		SVGSVMIQ iq = new SVGSVMIQ();
		iq.setRepBlob(EncodingUtils.makeBase64PubkeyEncStr(body + "<signature>"
			+ EncodingUtils.sign(body, OfsKeys.SVM.getPrivate()) + "</signature>", OfsKeys.USER.getPublic()));
		TestRig.plugin.getSVMListener().processPacket(iq);
		assertTrue(Gui.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AbstractButton pickUp = Gui.button(s_Transfers, "Pick Up");
				// The Pick Up button must be showing but disabled, because there is nothing to
				// pick up.
				return pickUp != null && pickUp.isShowing() && !pickUp.isEnabled();
			}
		}));
		// Transfers shows Deposit and Withdraw again
		Gui.click(s_Home, "Transfers");
		assertTrue(Gui.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AbstractButton withdraw = Gui.button(s_Transfers, "Withdraw");
				return withdraw != null && withdraw.isShowing();
			}
		}));
	}
}
