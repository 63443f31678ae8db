/*
 * Drives the Marketplace tab's login pane the way a user does, through Gui, against the test
 * server. Tests run in name order because state carries over between them: the session created
 * first lets the broadcast test start logged in. The third test swaps in a slow game service.
 * Helpers wait up to 10 s for a pane to show or for a login to finish.
 */
package org.alrinex.spark.ui.svm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.alrinex.spark.SVGSVMIQ;
import org.alrinex.spark.TestRig;
import org.alrinex.spark.ui.svm.abc.ATabManager;
import org.alrinex.stub.ofs.AbcGameService;
import org.alrinex.stub.ofs.OfsReply;
import org.alrinex.stub.ofs.OfsService;
import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The Marketplace tab: create an account, log out and in, forced logout; and a request that
 * gets no answer.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginPaneTest {

	private static ATabManager s_Atm;
	private static LoginPane s_Login;

	@BeforeClass
	public static void startRig() throws Exception {
		TestRig.start();
		s_Atm = (ATabManager) TestRig.plugin.getMarketplaceTabManager();
		s_Login = s_Atm.getLoginPane();
		// Waits for the start-up dialogs, closes them and brings the Marketplace tab to the front.
		Gui.start(s_Atm);
	}

	@AfterClass
	public static void stopRig() throws Exception {
		TestRig.stop();
	}

	private static boolean showing(final WorkPane pane) throws Exception {
		return Gui.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pane.isShowing();
			}
		});
	}

	private static void loginWith(String button) throws Exception {
		Gui.click(s_Login, button);
		assertTrue(Gui.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A login has finished once a non-empty session id is held and the holdings pane
				// shows.
				return !s_Login.getSessionId().isEmpty() && s_Atm.getHoldingsPane().isShowing();
			}
		}));
	}

	@Test
	public void createAccountLogOutAndLogIn() throws Exception {
		assertTrue(showing(s_Login));
		Gui.click(s_Login, "Login");
		// Logging in before any account exists is refused, with a dialog.
		assertTrue(Gui.dialogs(10000).contains("no ABC account for this user, create one first"));

		loginWith("Create Account");
		String created = s_Login.getSessionId();
		assertTrue(Gui.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A new account shows two tranches.
				return s_Atm.getHoldingsPane().getTranchesTable().getRowCount() == 2;
			}
		}));

		Gui.show(s_Atm.getHoldingsPane(), "Logout", s_Login);
		// Logging out clears the session id to the empty string.
		assertEquals("", s_Login.getSessionId());

		loginWith("Login");
		// Each login gets a new session id.
		assertFalse(created.equals(s_Login.getSessionId()));
	}

	@Test
	public void shutdownBroadcastForcesLogout() throws Exception {
		// Logs in only if the previous test left the pane logged out, e.g. when this test runs
		// alone.
		if (s_Login.getSessionId().isEmpty()) {
			loginWith("Login");
		}
		TestRig.server.broadcast("market", "error", "ABC server is shutting down NOW");
		assertTrue(Gui.dialogs(10000).contains("ABC server is shutting down NOW"));
		assertTrue(showing(s_Login));
		// The forced logout returns to the login pane with the session cleared.
		assertEquals("", s_Login.getSessionId());
	}

	@Test
	public void timeoutIsShownAndLoginCanBeRetried() throws Exception {
		final Object gate = new Object();
		final AbcGameService game = new AbcGameService();
		// a game server that answers only after the plug-in has given up
		TestRig.server.addService(new OfsService() {
			public String namespace() {
				return SVGSVMIQ.M_Namespace;
			}

			public OfsReply handle(String fromJid, Element vscOfs) {
				synchronized (gate) {
					try {
						gate.wait(TestRig.plugin.getTimeout() + 5000);
					}
					catch (InterruptedException ie) {
					}
				}
				return game.handle(fromJid, vscOfs);
			}
		});
		Gui.click(s_Login, "Create Account");
		// Dialogs are awaited over the same span, so the timeout message is caught before the held
		// reply is released.
		String shown = Gui.dialogs(TestRig.plugin.getTimeout() + 5000);
		synchronized (gate) {
			// Releases the held handler, so its late answer arrives after the plugin has given up.
			gate.notifyAll();
		}
		assertTrue(shown, shown.contains("request timed out"));
		assertTrue(Gui.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The Login button is enabled again, so the user can retry, and no session id is
				// left behind.
				return Gui.button(s_Login, "Login").isEnabled();
			}
		}));
		assertEquals("", s_Login.getSessionId());
	}
}
