/*
 * Drives the Exchange tab end to end through its Swing components, against the server that TestRig
 * starts. The helpers find buttons by label and fields and reply areas by component name. They
 * change components on the event thread with invokeAndWait, and poll the reply area with waitFor
 * until the expected text appears. Before each test the tab is connected if it is in state 1, so
 * tests can start from menu state 2. Escrow steps go through the Wallet tab's payment pane, and
 * the last tests feed replies straight to SVXListener through processPacket.
 */
package org.alrinex.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.alrinex.spark.ui.svm.Gui;
import org.alrinex.spark.ui.svx.XTabManager;
import org.alrinex.spark.ui.wallet.WTabManager;
import org.alrinex.stub.ofs.OfsKeys;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.Base64;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Exchange tab against the SVX exchange stand-in: each pane's request and reply, funding
 * through the wallet, broadcasts, and the rules SVXListener applies to replies.
 */
public class ExchangeTabTest {

	private static XTabManager xtm;

	@BeforeClass
	public static void startRig() throws Exception {
		TestRig.start();
		xtm = TestRig.plugin.getExchangeTabManager();
	}

	@AfterClass
	public static void stopRig() throws Exception {
		TestRig.stop();
	}

	@Before
	public void connected() throws Exception {
		TestRig.closeDialogs();
		// State 1 is the connect state. A test that disconnects leaves the tab there for the next
		// test.
		if (xtm.getCurrentState() == 1) {
			click(xtm.getConnectPane(), "Connect");
			assertTrue(TestRig.waitFor(() -> xtm.getCurrentState() == 2, 10000));
		}
	}

	@Test
	public void connectShowsConfigThenMenuAndDisconnectReturns() throws Exception {
		// Disconnect is expected to take effect at once, while Connect is waited on.
		click(xtm.getMenuPane(), "Disconnect");
		assertEquals(1, xtm.getCurrentState());
		click(xtm.getConnectPane(), "Connect");
		assertTrue(TestRig.waitFor(() -> xtm.getCurrentState() == 2, 10000));
		assertTrue(shows(xtm.getMenuPane(), "Assets traded: [SBC, VFQ]"));
	}

	@Test
	public void buyShowsPurchaseTerms() throws Exception {
		set(xtm.getBuyPane(), "asset", "SBC");
		set(xtm.getBuyPane(), "quantity", "0.01");
		click(xtm.getBuyPane(), "Get Terms");
		assertTrue(shows(xtm.getBuyPane(), "costs 340.0 VFQ"));
	}

	@Test
	public void sellPaysVoucherToEscrowAndGetsProceeds() throws Exception {
		set(xtm.getSellPane(), "asset", "SBC");
		set(xtm.getSellPane(), "quantity", "0.01");
		click(xtm.getSellPane(), "Get Terms");
		assertTrue(shows(xtm.getSellPane(), "pays you 330.0 VFQ"));
		click(xtm.getSellPane(), "Sell");
		// The sale's escrow is paid in the Wallet tab before the funding request can be confirmed.
		payInWallet();
		click(xtm.getSellPane(), "Confirm Funding");
		assertTrue(shows(xtm.getSellPane(), "330.0 VFQ were paid to your wallet"));
	}

	@Test
	public void tradeEntersAndFundsOfferWhichMyOffersListsAndCancels() throws Exception {
		go(9);
		String id = enterOffer("SBC", "0.02", "VFQ", "34000");
		payInWallet();
		click(xtm.getTradePane(), "Confirm Funding");
		assertTrue(shows(xtm.getTradePane(), "Offer " + id + " is funded and open"));

		go(6);
		click(xtm.getOffersPane(), "Refresh");
		assertTrue(shows(xtm.getOffersPane(), id + "\t0.02\tSBC\t34000.0\tVFQ\topen"));
		set(xtm.getOffersPane(), "offerId", id);
		click(xtm.getOffersPane(), "Cancel Offer");
		assertTrue(shows(xtm.getOffersPane(), "Offer " + id + " is canceled; 0.02 SBC"));
	}

	@Test
	public void offerFundedFromMyOffersIsAcceptedAndPickedUp() throws Exception {
		go(9);
		// This offer is entered but not paid, so My Offers lists it as unfunded and it is funded
		// from there.
		String id = enterOffer("VFQ", "50", "SBC", "0.00002");
		go(6);
		click(xtm.getOffersPane(), "Refresh");
		assertTrue(shows(xtm.getOffersPane(), "unfunded"));
		set(xtm.getOffersPane(), "offerId", id);
		click(xtm.getOffersPane(), "Fund");
		payInWallet();
		click(xtm.getOffersPane(), "Confirm Funding");
		assertTrue(shows(xtm.getOffersPane(), "Offer " + id + " is funded and open"));

		go(11);
		set(xtm.getAcceptPane(), "offerId", id);
		click(xtm.getAcceptPane(), "Accept");
		assertTrue(shows(xtm.getAcceptPane(), "for 0.001 SBC"));
		payInWallet();
		click(xtm.getAcceptPane(), "Confirm Funding");
		assertTrue(shows(xtm.getAcceptPane(), "is filled: 50.0 VFQ were paid to your wallet"));

		go(6);
		click(xtm.getOffersPane(), "Pick Up");
		assertTrue(shows(xtm.getOffersPane(), "0.001 SBC were paid to your wallet"));
	}

	@Test
	public void fundStopsAtAnOfferIdThatIsNotANumber() throws Exception {
		go(6);
		set(xtm.getOffersPane(), "offerId", "abc");
		click(xtm.getOffersPane(), "Fund");
		// Collects the dialogs shown within five seconds. The id check must stop the Fund action
		// before any further error dialog.
		String seen = Gui.dialogs(5000);
		assertTrue(seen.contains("invalid offer id"));
		assertTrue(!seen.contains("cannot fund offer"));
	}

	@Test
	public void searchListsOpenOffersSentClear() throws Exception {
		set(xtm.getSearchPane(), "asset", "SBC");
		click(xtm.getSearchPane(), "Search");
		assertTrue(shows(xtm.getSearchPane(), "1\t0.005\tSBC\t33500.0\tVFQ\topen"));
		assertTrue(!output(xtm.getSearchPane()).contains("\tVFQ\t0.00003"));
	}

	@Test
	public void broadcastsShowInExchangeTabWhileRequestPendingAndShutdownDisconnects() throws Exception {
		// Adding a filter under the id svx_pending sets up the pending-request case named in the
		// test. The notices must still reach the user as dialogs.
		TestRig.plugin.getSVXListener().addFilter("svx_pending", new PacketIDFilter("svx_pending"));
		TestRig.server.broadcast("vault", "info", "maintenance at noon");
		TestRig.server.broadcast("vault", "warning", "slow replies");
		List<String> seen = new ArrayList<String>();
		// Dialogs are closed as they appear and gathered until both notices are seen, since they
		// may arrive over several polls.
		assertTrue(TestRig.waitFor(() -> {
			seen.addAll(TestRig.closeDialogs());
			return seen.size() >= 2;
		}, 10000));
		assertTrue(seen.toString().contains("Exchange Notice\nmaintenance at noon"));
		assertTrue(seen.toString().contains("Exchange Warning\nslow replies"));
		TestRig.plugin.getSVXListener().removeFilter("svx_pending");
		// With the filter removed, an error broadcast about shutdown must bring the tab back to
		// state 1 and show its text.
		TestRig.server.broadcast("vault", "error", "SVX is shutting down NOW");
		assertTrue(TestRig.waitFor(() -> xtm.getCurrentState() == 1, 10000));
		assertTrue(TestRig.waitFor(() -> TestRig.closeDialogs().toString().contains("shutting down NOW"), 10000));
	}

	@Test
	public void listenerRefusesClearRepliesButOffersAndDropsBadSignatures() throws Exception {
		// The config reply is signed with the exchange's key. Disconnecting first leaves the tab
		// in state 1, so an accepted config shows up as a move to state 2.
		SVXBlock config = new SVXBlock(false);
		config.setOpcode("REP_config");
		config.setEscrowVs(OfsKeys.SVX_WALLET_VS);
		config.addAsset("XYZ");
		String body = config.getXML();
		String signed = body + "<signature>" + EncodingUtils.sign(body, OfsKeys.SVX.getPrivate()) + "</signature>";
		xtm.getMenuPane().pushDisconnect();

		// This reply is signed but only Base64 encoded, not encrypted, and the listener must
		// refuse it with a dialog.
		reply(Base64.encodeBytes(signed.getBytes(), Base64.DONT_BREAK_LINES), IQ.Type.RESULT);
		assertTrue(TestRig.waitFor(() -> TestRig.closeDialogs().toString().contains("wasn't encrypted"), 5000));
		// This reply is encrypted correctly but signed with the user's key. It must be dropped
		// with no dialog, no state change and no XYZ asset shown.
		String forged = body + "<signature>" + EncodingUtils.sign(body, OfsKeys.USER.getPrivate()) + "</signature>";
		reply(EncodingUtils.makeBase64PubkeyEncStr(forged, OfsKeys.USER.getPublic()), IQ.Type.RESULT);
		// A fixed wait is used because a dropped reply leaves no event to wait for.
		Thread.sleep(500);
		assertEquals(1, xtm.getCurrentState());
		assertEquals("[]", TestRig.closeDialogs().toString());
		assertTrue(!output(xtm.getMenuPane()).contains("XYZ"));

		// The same body, properly signed and encrypted to the user, is taken at once: the state is
		// already 2 when processPacket returns.
		reply(EncodingUtils.makeBase64PubkeyEncStr(signed, OfsKeys.USER.getPublic()), IQ.Type.RESULT);
		assertEquals(2, xtm.getCurrentState());
		assertTrue(shows(xtm.getMenuPane(), "Assets traded: [XYZ]"));
	}

	@Test
	public void timeoutReachesTheUser() throws Exception {
		SVXBlock timeout = new SVXBlock(true);
		timeout.setOpcode("REP_timeout");
		timeout.setErrCode(504);
		timeout.setErrMsg("timed out");
		// An error-type reply carries the block as plain XML, and the dialog must show code 504.
		reply(timeout.getXML(), IQ.Type.ERROR);
		assertTrue(TestRig.waitFor(() -> TestRig.closeDialogs().toString().contains("timed out\nReason: code 504"),
				5000));
	}

	private static void reply(String repBlob, IQ.Type type) {
		// Builds the packet the listener would receive and hands it straight to processPacket,
		// without going over the network.
		SVGSVXIQ rep = new SVGSVXIQ();
		rep.setType(type);
		rep.setOpcode("REP_svx_message");
		rep.setRepBlob(repBlob);
		TestRig.plugin.getSVXListener().processPacket(rep);
	}

	/** Enter an offer in the Trade pane. @return its id */
	private static String enterOffer(String asset, String qty, String payAsset, String price) throws Exception {
		set(xtm.getTradePane(), "asset", asset);
		set(xtm.getTradePane(), "quantity", qty);
		set(xtm.getTradePane(), "payAsset", payAsset);
		set(xtm.getTradePane(), "price", price);
		click(xtm.getTradePane(), "Enter Offer");
		assertTrue(shows(xtm.getTradePane(), " entered: "));
		// Keeps only the digits after "Offer "; the (?s) flag lets .* span the rest of a
		// multi-line reply. For "Offer 7 entered: ..." it returns "7".
		return output(xtm.getTradePane()).replaceAll("(?s)^Offer (\\d+) entered.*", "$1");
	}

	/** Make the escrow payment that the Exchange tab handed to the Wallet tab. */
	private static void payInWallet() throws Exception {
		final WTabManager wtm = TestRig.plugin.getWalletTabManager();
		// Waits until the payment pane is on screen, pays, then waits for the receipt pane to show
		// that the payment finished.
		assertTrue(TestRig.waitFor(() -> wtm.getPaymentPane().isShowing(), 10000));
		click(wtm.getPaymentPane(), "Pay");
		assertTrue(TestRig.waitFor(() -> wtm.getConfirmPane().isShowing(), 15000));
	}

	private static void go(int state) throws Exception {
		xtm.queueTransition(state);
		// makeTransition changes Swing components, so it runs on the event thread.
		SwingUtilities.invokeAndWait(() -> xtm.makeTransition());
	}

	/** Click a button, clearing the pane's reply area first. */
	private static void click(Container c, String label) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Clearing the reply area first means shows() can only match text from this click's
			// reply.
			Component output = find(c, "output");
			if (output != null) {
				((JTextArea) output).setText("");
			}
			((AbstractButton) find(c, label)).doClick();
		});
	}

	private static void set(Container c, String name, String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> ((JTextField) find(c, name)).setText(text));
	}

	private static String output(Container c) {
		return ((JTextArea) find(c, "output")).getText();
	}

	private static boolean shows(Container c, String text) throws Exception {
		// Polls for up to ten seconds.
		return TestRig.waitFor(() -> output(c).contains(text), 10000);
	}

	private static Component find(Container c, String key) {
		for (Component k : c.getComponents()) {
			// Matches a component's name or a button's label. The search is depth-first and
			// returns the first hit, so a key must be unique within the pane.
			if (key.equals(k.getName()) || k instanceof AbstractButton && key.equals(((AbstractButton) k).getText())) {
				return k;
			}
			Component inside = (k instanceof Container) ? find((Container) k, key) : null;
			if (inside != null) {
				return inside;
			}
		}
		return null;
	}
}
