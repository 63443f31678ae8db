package org.alrinex.spark.ui.svm.abc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.security.KeyPair;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.alrinex.spark.ABCBlock;
import org.alrinex.spark.ABCListener;
import org.alrinex.spark.EncodingUtils;
import org.alrinex.spark.SVGSVMIQ;
import org.alrinex.spark.TestRig;
import org.alrinex.spark.ui.TrancheTableModel;
import org.alrinex.spark.ui.svm.Gui;
import org.alrinex.stub.ofs.OfsKeys;
import org.alrinex.stub.ofs.OfsReply;
import org.alrinex.stub.ofs.OfsService;
import org.dom4j.Element;
import org.jivesoftware.smack.Connection;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The Marketplace tab, driven through its screens against the ABC game stand-in, in an order
 * that keeps the stand-in's starting data for the tests that read it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MarketplaceTabTest {

	private static ATabManager s_Atm;
	private static AHomePane s_Home;
	private static TrancheTableModel s_Tranches;
	private static final Locale s_Locale = Locale.getDefault();

	@BeforeClass
	public static void startAndCreateAccount() throws Exception {
		TestRig.start();
		s_Atm = (ATabManager) TestRig.plugin.getMarketplaceTabManager();
		s_Home = (AHomePane) s_Atm.getComponent(0);
		s_Tranches = s_Home.getTrancheModel();
		Gui.start(s_Atm);
		Gui.click(s_Atm.getLoginPane(), "Create Account");
		assertTrue(Gui.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return s_Atm.getHoldingsPane().isShowing() && s_Tranches.getRowCount() == 2;
			}
		}));
		settle();
	}

	@AfterClass
	public static void stopRig() throws Exception {
		TestRig.stop();
	}

	/** A test may take another user's locale; the next starts with this JVM's own. */
	@After
	public void restoreLocale() {
		Locale.setDefault(s_Locale);
	}

	private static void go(String toolButton, AWorkPane pane) throws Exception {
		Gui.show(s_Home, toolButton, pane);
	}

	private static boolean shows(Container in, String text) {
		for (JTextField f : Gui.fields(in)) {
			if (f.getText().equals(text)) {
				return true;
			}
		}
		return false;
	}

	/** @return true when the text is a toss id (yyMMddHHmm, UTC) within ten minutes of now */
	private static boolean tossNearNow(String text) {
		SimpleDateFormat tossFormat = new SimpleDateFormat("yyMMddHHmm");
		tossFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date toss = tossFormat.parse(text, new ParsePosition(0));
		return text.matches("\\d{10}") && Math.abs(toss.getTime() - System.currentTimeMillis()) < 600000;
	}

	private static void selectTranche(final int tId) throws Exception {
		Gui.onEdt(new Runnable() {
			public void run() {
				JTable table = s_Atm.getHoldingsPane().getTranchesTable();
				for (int row = 0; row < table.getRowCount(); row++) {
					if (s_Tranches.getTrancheAtRow(table.convertRowIndexToModel(row)).getTrancheId() == tId) {
						table.editCellAt(row, table.convertColumnIndexToView(0));
						((javax.swing.AbstractButton) table.getEditorComponent()).doClick();
					}
				}
			}
		});
		assertEquals(tId, s_Atm.getHoldingsPane().getSelectedTranche().getTrancheId());
	}

	/** Let the redisplay that follows a reply happen. */
	private static void settle() throws Exception {
		Thread.sleep(1000);
		settleEdt();
	}

	/** Wait for what the event thread has queued. */
	private static void settleEdt() throws Exception {
		Gui.onEdt(new Runnable() {
			public void run() {
			}
		});
	}

	@Test
	public void a_holdingsShowBalancesAndTranches() throws Exception {
		HoldingsPane hp = s_Atm.getHoldingsPane();
		assertEquals(2.5, s_Home.getAvailSBC(), 1e-9);
		assertEquals(2.7, s_Home.getAccountBTC(), 1e-9);
		assertEquals(120, s_Home.getAvailVFQ(), 1e-9);
		assertTrue(shows(hp, "2.5000"));
		assertTrue(shows(hp, "2"));
		int collectors = collectors();
		Gui.click(hp, "Refresh");
		Thread.sleep(1500);
		assertEquals(2, hp.getTranchesTable().getRowCount());
		assertEquals(2.7, s_Home.getAccountBTC(), 1e-9);
		// its two requests, each waited for, leave no packet collector on the connection
		assertEquals(collectors, collectors());
	}

	private static int collectors() throws Exception {
		Field f = Connection.class.getDeclaredField("collectors");
		f.setAccessible(true);
		return ((Collection<?>) f.get(TestRig.plugin.getOFSConnection())).size();
	}

	@Test
	public void b_marketShowsOpenOrders() throws Exception {
		final MarketPane mp = s_Atm.getMarketPane();
		go("Market", mp);
		assertTrue(Gui.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				JTable orders = (JTable) ((javax.swing.JScrollPane) mp.getComponent(1)).getViewport().getView();
				return orders.getRowCount() == 1 && orders.getValueAt(0, 0).equals(Integer.valueOf(5));
			}
		}));
	}

	@Test
	public void c_historyGraphsAccountAndTranche() throws Exception {
		final HistoryPane hp = s_Atm.getHistoryPane();
		go("Hist", hp);
		waitForWindow("Account Betting History");
		// Graph asks for the history again and graphs the reply
		final JFrame account = window("Account Betting History");
		// each toss's value is reckoned against that toss's bank (the bankroll and the additions
		// to it so far), as the axis's maximum M is: the highest value drawn is M, at y = (M + 100) - M
		assertTrue(Gui.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return highestPoint(account) == 100;
			}
		}));
		Gui.onEdt(new Runnable() {
			public void run() {
				account.dispose();
			}
		});
		Gui.click(hp, "Graph");
		waitForWindow("Account Betting History");
		// Redraw draws a series ticked since, the BTC chips in blue, from the data it has
		assertEquals(0, plotPixels(screenShot(account), account, 0x0000ff));
		Gui.click(hp, "Show BTC chips");
		Gui.click(hp, "Redraw");
		assertTrue(Gui.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return plotPixels(screenShot(account), account, 0x0000ff) > 20;
			}
		}));
		// Range with the starting slider moved to the last toss: Graph graphs that toss alone and
		// leaves the slider where it was put
		final JSlider start = (JSlider) field(hp, "m_StartToss");
		Gui.click(hp, "Range (use sliders)");
		Gui.onEdt(new Runnable() {
			public void run() {
				start.setValue(start.getMaximum());
				account.dispose();
			}
		});
		Gui.click(hp, "Graph");
		waitForWindow("Account Betting History");
		assertTrue(Gui.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return field(hp, "m_StartIdx").equals(field(hp, "m_EndIdx"));
			}
		}));
		assertEquals(start.getMaximum(), start.getValue());
		Gui.click(hp, "All");

		for (int tId = 1; tId <= 2; tId++) {
			go("Holdings", s_Atm.getHoldingsPane());
			selectTranche(tId);
			Gui.click(s_Atm.getHoldingsPane(), "History");
			waitForWindow("Tranche ID " + tId + " Betting History");
			// the value line, on the screen
			final JFrame graph = window("Tranche ID " + tId + " Betting History");
			assertTrue(Gui.waitFor(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return plotPixels(screenShot(graph), graph, 0) > 300;
				}
			}));
		}
	}

	private static Object field(Object pane, String name) throws Exception {
		Field f = pane.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(pane);
	}

	/** @return the least y of the account graph's total value line, in its percent units */
	private static double highestPoint(JFrame account) throws Exception {
		double top = Double.MAX_VALUE;
		double[] point = new double[6];
		PathIterator it = ((GeneralPath) field(account, "m_PctValue")).getPathIterator(null);
		for (; !it.isDone(); it.next()) {
			it.currentSegment(point);
			top = Math.min(top, point[1]);
		}
		return top;
	}

	private static void waitForWindow(final String title) throws Exception {
		assertTrue(title, Gui.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return window(title) != null;
			}
		}));
	}

	private static BufferedImage screenShot(JFrame graph) throws Exception {
		return new Robot().createScreenCapture(new Rectangle(graph.getLocationOnScreen(), graph.getSize()));
	}

	/** @return the pixels of that colour in the plot inside the axes, 50 pixels in from each side */
	private static int plotPixels(BufferedImage img, JFrame graph, int rgb) {
		int count = 0;
		for (int x = 60; x < 900; x++) {
			for (int y = graph.getInsets().top + 60; y < graph.getInsets().top + 590; y++) {
				if ((img.getRGB(x, y) & 0xffffff) == rgb) {
					count++;
				}
			}
		}
		return count;
	}

	private static JFrame window(String title) {
		for (Frame f : Frame.getFrames()) {
			if (f.isShowing() && title.equals(f.getTitle())) {
				return (JFrame) f;
			}
		}
		return null;
	}

	@Test
	public void d_statsAndCountdownRefreshAfterToss() throws Exception {
		StatsPane sp = s_Atm.getStatsPane();
		go("Stats", sp);
		// fresh stats: those of the login may count down to a toss that has passed since
		Gui.click(sp, "Refresh");
		settle();
		assertTrue(shows(sp, "14"));
		assertTrue(tossNearNow(Long.toString(sp.getNextToss())));
		final JProgressBar bar = s_Home.getCountdown();
		assertTrue(bar.getValue() > 0);
		// the stats are asked for after a random wait of up to 3 s, each time; meanwhile the
		// event thread answers at once
		for (int toss = 13; toss <= 15; toss++) {
			Gui.onEdt(new Runnable() {
				public void run() {
					bar.setValue(0);
				}
			});
			TestRig.server.broadcast("market", "info", "ABC has completed toss " + toss);
			long slowest = 0;
			long end = System.currentTimeMillis() + 10000;
			while (bar.getValue() == 0 && System.currentTimeMillis() < end) {
				long start = System.currentTimeMillis();
				settleEdt();
				slowest = Math.max(slowest, System.currentTimeMillis() - start);
				Thread.sleep(100);
			}
			assertTrue(bar.getValue() > 0);
			assertTrue("the event thread was held " + slowest + " ms", slowest < 1000);
		}
		assertEquals("[]", TestRig.closeDialogs().toString());
	}

	@Test
	public void e_configShowsDetailsAndUpdatesSettings() throws Exception {
		final ConfigPane cp = s_Atm.getConfigPane();
		go("Config", cp);
		assertTrue(Gui.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return cp.isBetting() && shows(cp, "1017");
			}
		}));
		assertTrue(tossNearNow(Long.toString(cp.getLastToss())));
		// the details asked for on entry may still be on their way, and redraw the entries
		settle();
		Gui.type(cp, 0, "30.0");
		Gui.click(cp, "Update Settings");
		String shown = Gui.dialogs(10000);
		assertTrue(shown, shown.contains("Profit target: 30.0000%"));
		assertTrue(Gui.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shows(cp, "+30.00%");
			}
		}));
		// a user whose numbers take a decimal comma updates the entries as they are shown, to
		// the second sale policy, whose id is 2
		Locale.setDefault(Locale.GERMANY);
		go("Holdings", s_Atm.getHoldingsPane());
		go("Config", cp);
		settle();
		final JComboBox<?> sale = (JComboBox<?>) field(cp, "m_SaleDiscDropdown");
		Gui.onEdt(new Runnable() {
			public void run() {
				sale.setSelectedItem("Patient sale: sell at 5 pct over 12 tosses");
			}
		});
		Gui.click(cp, "Update Settings");
		shown = Gui.dialogs(10000);
		assertTrue(shown, shown.contains("Sale discount policy: 2##sell at 5 pct over 12 tosses"));
	}

	@Test
	public void f_topUpAndLiquidateTranches() throws Exception {
		HoldingsPane hp = s_Atm.getHoldingsPane();
		go("Holdings", hp);
		selectTranche(1);
		Gui.click(hp, "TopUp");
		Thread.sleep(300);
		Gui.type(hp, 0, "0.5");
		Gui.click(hp, "TopUp");
		assertTrue(Gui.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Math.abs(s_Home.getAvailSBC() - 2.0) < 1e-9 && s_Tranches.getBTCTotal() > 0.69;
			}
		}));
		settle();
		selectTranche(2);
		Gui.click(hp, "Liquidate");
		// cashed out into the free SBC
		assertTrue(Gui.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return s_Tranches.getRowCount() == 1 && s_Home.getAvailSBC() > 2.05;
			}
		}));
	}

	@Test
	public void g_stopAndStartBettingWithQueuedDeployments() throws Exception {
		// for a user whose numbers take a decimal comma, as the minimum ratio is shown refilled
		Locale.setDefault(Locale.GERMANY);
		PlayPane pp = s_Atm.getPlayPane();
		go("Play", pp);
		// the queued deployment of the starting data, at the toss after the stand-in's start
		assertTrue(Gui.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (JTextField f : Gui.fields(s_Atm.getPlayPane())) {
					if (tossNearNow(f.getText())) {
						return true;
					}
				}
				return false;
			}
		}));
		assertTrue(Gui.button(pp, "Stop Betting").isEnabled());
		Gui.click(pp, "Stop Betting");
		// the pane is redrawn as not betting, even when its own refresh, asked for on entry, comes
		// after the stop's reply
		assertTrue(Gui.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return s_Tranches.getRowCount() == 0 && !Gui.button(s_Atm.getPlayPane(), "Stop Betting").isEnabled()
					&& shows(s_Atm.getPlayPane(), "No");
			}
		}));
		settle();
		double free = s_Home.getAvailSBC();
		Gui.type(pp, 0, "0.3");
		Gui.click(pp, "Start Betting");
		assertTrue(Gui.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return s_Tranches.getRowCount() == 3;
			}
		}));
		assertEquals(free - 0.3, s_Home.getAvailSBC(), 1e-9);
	}

	@Test
	public void h_broadcastNoticesAreShown() throws Exception {
		TestRig.server.broadcast("market", "info", "Maintenance at noon");
		assertTrue(Gui.dialogs(10000).contains("Marketplace Notice\nMaintenance at noon"));
		TestRig.server.broadcast("market", "warning", "Slow tosses today");
		assertTrue(Gui.dialogs(10000).contains("Marketplace Warning\nSlow tosses today"));
	}

	@Test
	public void i_amountsOutOfRangeAreRefusedBeforeSending() throws Exception {
		HoldingsPane hp = s_Atm.getHoldingsPane();
		go("Holdings", hp);
		selectTranche(s_Tranches.getTrancheAtRow(0).getTrancheId());
		Gui.click(hp, "TopUp");
		Thread.sleep(300);
		String[][] cases = { { "", "invalid top up amount" }, { "99", "amount is more than you have available" } };
		for (String[] c : cases) {
			Gui.type(hp, 0, c[0]);
			Gui.click(hp, "TopUp");
			assertTrue(c[0], Gui.dialogs(5000).contains(c[1]));
		}
		PlayPane pp = s_Atm.getPlayPane();
		go("Play", pp);
		// the account details asked for on entry redraw the entries
		settle();
		for (String amount : new String[] { "-1", "abc" }) {
			Gui.type(pp, 0, amount);
			Gui.click(pp, "Start Betting");
			assertTrue(amount, Gui.dialogs(5000).contains("invalid bankroll amount"));
		}
		Gui.type(pp, 0, "99");
		Gui.click(pp, "Start Betting");
		assertTrue(Gui.dialogs(5000).contains("amount is more than you have available"));
		assertEquals(3, s_Tranches.getRowCount());
	}

	@Test
	public void j_selectColumnStaysEditableWhenMoved() throws Exception {
		final JTable table = s_Atm.getHoldingsPane().getTranchesTable();
		Gui.onEdt(new Runnable() {
			public void run() {
				table.moveColumn(0, 3);
			}
		});
		assertTrue(table.isCellEditable(0, 3));
		assertFalse(table.isCellEditable(0, 0));
		Gui.onEdt(new Runnable() {
			public void run() {
				table.moveColumn(3, 0);
			}
		});
	}

	@Test
	public void l_logoutInTopUpModeThenLoginShowsBalances() throws Exception {
		final HoldingsPane hp = s_Atm.getHoldingsPane();
		go("Holdings", hp);
		// i left the pane in top-up mode, its amount box open
		assertFalse(Gui.entries(hp).isEmpty());
		Gui.show(hp, "Logout", s_Atm.getLoginPane());
		Gui.show(s_Atm.getLoginPane(), "Login", hp);
		assertTrue(Gui.entries(hp).isEmpty());
	}

	@Test
	public void k_replyWhoseSignatureFailsIsDropped() throws Exception {
		ABCBlock bal = new ABCBlock();
		bal.setOpcode("REP_balances");
		bal.setBettorId(4242);
		String body = bal.getXML();
		ABCListener listener = (ABCListener) TestRig.plugin.getSVMListener();
		for (KeyPair signer : new KeyPair[] { OfsKeys.USER, OfsKeys.SVM }) {
			SVGSVMIQ rep = new SVGSVMIQ();
			rep.setRepBlob(EncodingUtils.makeBase64PubkeyEncStr(body + "<signature>"
				+ EncodingUtils.sign(body, signer.getPrivate()) + "</signature>", OfsKeys.USER.getPublic()));
			listener.processPacket(rep);
			assertEquals(signer == OfsKeys.SVM, s_Home.getBettorId() == 4242);
		}
	}

	@Test
	public void m_serverErrorInPlaceOfAnAbcReplyIsShown() throws Exception {
		// the OFS server answers the marketplace's requests with a plain error of its own
		TestRig.server.addService(new OfsService() {
			public String namespace() {
				return SVGSVMIQ.M_Namespace;
			}

			public OfsReply handle(String fromJid, Element vscOfs) {
				return new OfsReply(true, "<error type=\"cancel\"><service-unavailable "
					+ "xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error>");
			}
		});
		HoldingsPane hp = s_Atm.getHoldingsPane();
		go("Holdings", hp);
		Gui.click(hp, "Refresh");
		String shown = Gui.dialogs(10000);
		assertTrue(shown, shown.contains("no ABC reply, service-unavailable"));
	}
}
