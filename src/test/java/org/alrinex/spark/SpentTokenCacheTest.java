/*
 * Tests the wallet's spent-token cache against a plugin and server started once for the whole
 * class. One test loads a hand-written spentTokens.xml that holds a malformed entry. The other two
 * spend vouchers through the payment pane and then ask the voucher publisher to purge them. payAll
 * is the shared driver: it waits for vouchers of an asset, records their tokens, pays on the event
 * thread and waits until the cache lists those tokens. The tests share the plugin's cache and the
 * server's services, so a replaced service is put back in a finally block.
 */
package org.alrinex.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.alrinex.spark.ui.VoucherTableModel;
import org.alrinex.spark.ui.svm.Gui;
import org.alrinex.spark.ui.wallet.PaymentPane;
import org.alrinex.spark.ui.wallet.WTabManager;
import org.alrinex.stub.ofs.OfsKeys;
import org.alrinex.stub.ofs.OfsReply;
import org.alrinex.stub.ofs.OfsService;
import org.alrinex.stub.ofs.VoucherPublisherService;
import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The spent-token cache: spentTokens.xml, and purging through REQ_delete_spent_tokens
 * after the wallet has paid with vouchers.
 */
public class SpentTokenCacheTest {

	@BeforeClass
	public static void startRig() throws Exception {
		TestRig.start();
	}

	@AfterClass
	public static void stopRig() throws Exception {
		TestRig.stop();
	}

	@Test
	public void corruptLineIsReportedAndSkipped() throws Exception {
		// Two well-formed tokens placed around the bad entry show that loading carries on past it.
		XMLToken first = new XMLToken(901, "Zmlyc3Q=");
		XMLToken last = new XMLToken(902, "bGFzdA==");
		// Written into the plugin's user home before a new cache is built, so that initSpentTokens
		// reads exactly these three lines.
		PrintWriter pw = new PrintWriter(new File(TestRig.plugin.getSparkUserHome(), "spentTokens.xml"));
		pw.println("VS-1001::" + first.toXML());
		// Its token XML has a non-numeric serial and no other fields, so this line cannot be read
		// back as a token.
		pw.println("VS-1001::<token><serial>x</serial></token>");
		pw.println("VS-1001::" + last.toXML());
		pw.close();

		SpentTokenCache stc = new SpentTokenCache(TestRig.plugin);
		// False reports that a line failed to load, yet both good tokens are still counted under
		// VS-1001.
		assertFalse(stc.initSpentTokens());
		assertTrue(stc.spentBefore(first));
		assertTrue(stc.spentBefore(last));
		assertEquals(2, stc.getSpentTokens("VS-1001").size());
	}

	@Test
	public void purgeRemovesTheTokensTheVoucherPublisherConfirms() throws Exception {
		// Every VFQ voucher is spent paying 10.0, and their tokens are returned for the checks
		// below.
		ArrayList<XMLToken> spent = payAll("VFQ", 10.0);
		SpentTokenCache stc = TestRig.plugin.getSpentTokenCache();

		// A confirmed purge must drop each token from the in-memory set and also from the file on
		// disk.
		assertTrue(stc.purgeSpentTokens());
		String file = new String(Files.readAllBytes(new File(TestRig.userDir, "spentTokens.xml").toPath()));
		for (XMLToken tok : spent) {
			assertFalse(stc.spentBefore(tok));
			assertFalse(file.contains(tok.toXML()));
		}
	}

	@Test
	public void purgeConfirmationWithBadSignatureRemovesNothing() throws Exception {
		ArrayList<XMLToken> spent = payAll("SBC", 0.1);
		final VoucherPublisherService vp = VoucherPublisherService.get();
		// the VP's confirmation, re-signed with another key on its way to the wallet
		TestRig.server.addService(new OfsService() {
			public String namespace() {
				return vp.namespace();
			}

			public OfsReply handle(String fromJid, Element vscOfs) {
				OfsReply rep = vp.handle(fromJid, vscOfs);
				Element repElt = EncodingUtils.buildElement(rep.childXml);
				String purged = EncodingUtils.getStrFromBase64PubkeyEnc(repElt.elementText("purged"),
						OfsKeys.USER.getPrivate());
				// Takes the text between the tags, e.g.
				// "<purged>T<signature>S</signature></purged>" yields "T".
				String toks = purged.substring("<purged>".length(), purged.indexOf("<signature>"));
				String forged = "<purged>" + toks + "<signature>" + EncodingUtils.sign(toks, OfsKeys.SVM.getPrivate())
						+ "</signature></purged>";
				repElt.element("purged").setText(EncodingUtils.makeBase64PubkeyEncStr(forged, OfsKeys.USER.getPublic()));
				return new OfsReply(false, repElt.asXML());
			}
		});
		try {
			assertFalse(TestRig.plugin.getSpentTokenCache().purgeSpentTokens());
		}
		finally {
			// Restored even when the assertion fails, so that later purges get genuine
			// confirmations.
			TestRig.server.addService(vp);
		}
		// Nothing was removed, so every token is still recorded as spent.
		for (XMLToken tok : spent) {
			assertTrue(TestRig.plugin.getSpentTokenCache().spentBefore(tok));
		}
	}

	/**
	 * Pay amt to the ABC wallet in the wallet's payment pane with all the user's vouchers of asset.
	 *
	 * @return the tokens of the vouchers spent
	 */
	private static ArrayList<XMLToken> payAll(final String asset, double amt) throws Exception {
		final WTabManager wtm = TestRig.plugin.getWalletTabManager();
		final VoucherTableModel vtm = wtm.getHomePane().getVoucherModel();
		// Waits up to 10 s for the voucher model to hold a positive sum of this asset before its
		// rows are read.
		assertTrue(TestRig.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return vtm.getVoucherAssetSum(asset) > 0;
			}
		}, 10000));
		final ArrayList<XMLToken> spent = new ArrayList<XMLToken>();
		// Collects the token of every row of this asset, which are the vouchers the payment is
		// expected to spend.
		for (int row = 0; row < vtm.getRowCount(); row++) {
			if (vtm.getVoucherAtRow(row).getAsset().equals(asset)) {
				spent.add(vtm.getVoucherAtRow(row).getToken());
			}
		}
		final WebMessage request = new WebMessage();
		request.setAmount(amt);
		request.setVSnumber(OfsKeys.ABC_WALLET_VS);
		request.setIssuer(asset);
		request.setCurrency(XMLVoucher.getDisplayUnits(asset));
		request.setDecoded(true);
		// All pane changes and the click happen on the event thread. The page transition is queued
		// and then made before the issuer is selected.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				PaymentPane pp = wtm.getPaymentPane();
				pp.setSelectedSiteMsg(request);
				wtm.queueTransition(22);
				wtm.makeTransition();
				vtm.selectIssuer(asset);
				Gui.button(pp, "Pay").doClick();
			}
		});
		// The payment is complete once all the collected tokens are cached under the user's VS
		// number and Pay is enabled again.
		assertTrue(TestRig.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return TestRig.plugin.getSpentTokenCache().getSpentTokens(OfsKeys.USER_VS).containsAll(spent)
						&& Gui.button(wtm.getPaymentPane(), "Pay").isEnabled();
			}
		}, 10000));
		// Dialogs raised by the payment are closed so they do not show up in later tests' dialog
		// checks.
		TestRig.closeDialogs();
		return spent;
	}
}
