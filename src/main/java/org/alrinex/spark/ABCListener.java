/*
 * Sends signed, encrypted requests from the UI panes to a remote service over an XMPP connection,
 * and routes its replies and broadcast notices back to those panes. sendRequest and
 * sendAsyncRequest sign the client block with the login private key, wrap it in XML, encrypt it
 * with the service's public key and send it as an IQ whose packet ID comes from a shared counter
 * in the plugin state. processPacket handles both broadcast Messages and IQ replies: it decrypts,
 * parses and, for most opcodes, verifies the reply's signature, then hands it to a pane chosen by
 * opcode. The sync path waits for the reply and calls processPacket itself; the async path
 * registers a packet ID filter with addFilter, which processPacket removes once it finishes
 * handling the packet.
 */
package org.alrinex.spark;

import java.security.PublicKey;
import java.util.Random;

import javax.swing.SwingUtilities;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.ui.svm.LoginPane;
import org.alrinex.spark.ui.svm.abc.ATabManager;
import org.alrinex.spark.ui.svm.abc.ConfigPane;
import org.alrinex.spark.ui.svm.abc.HistoryPane;
import org.alrinex.spark.ui.svm.abc.HoldingsPane;
import org.alrinex.spark.ui.svm.abc.MarketPane;
import org.alrinex.spark.ui.svm.abc.PlayPane;
import org.alrinex.spark.ui.svm.abc.StatsPane;
import org.alrinex.spark.ui.svm.abc.TransfersPane;

/**
 * Relies on the superclass for m_Plugin, addFilter and removeFilter; the plugin supplies the
 * connection, timeout, login secrets and state used by every method here.
 */
public class ABCListener extends SVMListener {
	public ABCListener(WalletClient plugin) {
		super(plugin);
	}
	
	//
	// Callback method of super class.  Not an OFS processor.
	//
	public void processPacket(Packet packet) {
		// Fetched once and kept final so the Runnables below can capture it; the cast fails with a
		// ClassCastException if the plugin's tab manager is not an ATabManager.
		final ATabManager atm = (ATabManager) m_Plugin.getMarketplaceTabManager();
		if (packet instanceof Message) {
			// The instanceof check also rejects an extension that was parsed into some other
			// PacketExtension class than SVGSVMMessage.
			PacketExtension pExt = packet.getExtension("vsc_ofs", "jabber:message:silent-market#vsc-ofs");
			if (pExt == null || ! (pExt instanceof SVGSVMMessage)) {
				Log.error("Message from ABC without valid extension");
				return;
			}
			
			final SVGSVMMessage broadCst = (SVGSVMMessage) pExt;
			String opcode = broadCst.getOpcode();
			Log.debug("Got Message, level " + broadCst.getLevel() + ", text = " + broadCst.getText());
			// Only broadcast notices are handled, and the opcode and level are compared ignoring
			// case, so "INFO" and "info" behave alike.
			if (opcode.equalsIgnoreCase("NFY_sys_broadcast")) {
				String level = broadCst.getLevel();
				if (level.equalsIgnoreCase("info")) {
					// Special case for a completed toss - delayed refresh of Stats data
					if (broadCst.getText().contains(" has completed toss ")) {
						Runnable getStats = new Runnable() {
							public void run() {
								//
								// A random delay spreads out the stats queries
								// of clients receiving the same notice.
								//
								Random rng = new Random();
								int wait = rng.nextInt(4);
								try {
									Thread.sleep(wait * 1000L);		// 0 to 3 seconds
								}
								catch (InterruptedException e) {}
								// Runs on the background thread, not the Swing event thread.
								atm.queryStats(false);
							}
						};
						// the delay runs on a thread of its own, not on the event thread
						new Thread(getStats).start();
					}
					else {
						Runnable shInfo = new Runnable() {
							public void run() {
								atm.showInfo(broadCst.getText());
							}
						};
						// Queues the dialog on the Swing event thread rather than showing it from
						// whichever thread delivered the packet.
						SwingUtilities.invokeLater(shInfo);
					}
				}
				else if (level.equalsIgnoreCase("warning")) {
					Runnable shWarn = new Runnable() {
						public void run() {
							atm.showWarning(broadCst.getText());
						}
					};
					SwingUtilities.invokeLater(shWarn);
				}
				else {
					// "error"
					Runnable shErr = new Runnable() {
						public void run() {
							// Any level other than info or warning lands here, and a notice ending
							// in "shutting down NOW" logs the holdings pane out before the error
							// is shown.
							if (broadCst.getText().endsWith("shutting down NOW")) {
								atm.getHoldingsPane().forceLogout();
							}
							atm.showError(broadCst.getText());
						}
					};
					SwingUtilities.invokeLater(shErr);
				}
			}
			else {
				Log.error("Weird opcode on Message packet extension, " + opcode);
			}
		}
		else if (packet instanceof IQ) {
			// An IQ of another class is logged and dropped.
			if (! (packet instanceof SVGSVMIQ)) {
				Log.error("Unexpected IQ packet, " + packet.toXML());
				return;
			}
			SVGSVMIQ svmMsg = (SVGSVMIQ) packet;
			
			String repBlob = svmMsg.getRepBlob();
			// With no blob there is nothing to decrypt, so an ERROR IQ can only show the IQ's own
			// error message and code, such as "code 504".
			if (repBlob.isEmpty()) {
				if (svmMsg.getType() == IQ.Type.ERROR) {
					atm.showError(svmMsg.getErrMsg(), "code " + svmMsg.getErrCode());
				}
				else {
					Log.error("Empty ABC reply blob, cannot process");
				}
				return;
			}
			
			ABCBlock svmReply = null;
			String reply = null;
			String opcode = null;
			
			VsSecrets secrets = m_Plugin.getLoginSecrets();
			
			// Decrypts with the login private key; null marks failure.
			String decBlob = EncodingUtils.getStrFromBase64PubkeyEnc(repBlob, secrets.getPrivKey());
			if (decBlob == null) {
				//
				// An error reply may arrive unencrypted, so it is parsed as is.
				// Any other reply that cannot be decrypted is dropped.
				//
				if (svmMsg.getType() == IQ.Type.ERROR) {
					svmReply = new ABCBlock(true);
					// The reply is wrapped in an svmBlock root element before parsing, the same as
					// on the decrypted path.
					reply = "<svmBlock>" + repBlob + "</svmBlock>";
					if (! svmReply.parseBlock(reply)) {
						Log.error("Unable to parse ABC error reply block");
						atm.showError(svmMsg.getErrMsg(), "code " + svmMsg.getErrCode());
						return;
					}
					opcode = svmReply.getOpcode();
					// A synthesized reply from sendRequest is not encrypted, is of type ERROR and
					// carries the request's REQ_ opcode; if it arrives here, a timeout shows
					// "request timed out" with "code 504". Error replies with REP_ opcodes
					// continue to the dispatch below, where isError picks each pane's error
					// branch.
					if (opcode.startsWith("REQ_")) {
							atm.showError(svmReply.getErrMsg(), "code " + svmReply.getErrCode());
						return;
					}
				}
				else {
					Log.error("Unable to decrypt ABC reply");
					return;
				}
			}
			else {
				svmReply = new ABCBlock(false);
				reply = "<svmBlock>" + decBlob + "</svmBlock>";
				if (! svmReply.parseBlock(reply)) {
					Log.error("Unable to parse ABC reply block");
	    			atm.showError("ABC encrypted reply message did not parse");
					return;
				}
				opcode = svmReply.getOpcode();
			}
			
			//
			// Error replies and the early account creation, login and logout
			// replies are not signature checked.
			//
			if (svmReply.isError() ||
				opcode.equalsIgnoreCase("REP_create_acct1") ||
				opcode.equalsIgnoreCase("REP_login_phase1") ||
				opcode.equalsIgnoreCase("REP_logged_out")) {
					// Do nothing
			}
			else {
				//
				// Lastly, verify the signature
				//
	            PublicKey svmKey = secrets.getSVMKey();
				// The service key comes from the login secrets; without it every reply that needs
				// a signature check is dropped.
				if (svmKey == null) {
					Log.error("No ABC pubkey available for sig check");
					return;
				}
				
				// A failed check drops the reply with only a log entry, so the pane gets no
				// result.
				if (! svmReply.sigVerify(svmKey)) {
					Log.error("ABC signature check failed on " + opcode);
					return;
				}
			}
			
			// Opcodes are matched ignoring case; the five login and account replies go to
			// LoginPane with no error branch here, so those record methods also receive error
			// replies.
			if (opcode.equalsIgnoreCase("REP_create_acct1")) {
                LoginPane lp = atm.getLoginPane();
                lp.recordCreate1(svmReply);
			}
			else if (opcode.equalsIgnoreCase("REP_acct_created")) {
                LoginPane lp = atm.getLoginPane();
                lp.recordCreate2(svmReply);
			}
			else if (opcode.equalsIgnoreCase("REP_login_phase1")) {
                LoginPane lp = atm.getLoginPane();
                lp.recordLogin1(svmReply);
			}
			else if (opcode.equalsIgnoreCase("REP_logged_in")) {
                LoginPane lp = atm.getLoginPane();
                lp.recordLogin2(svmReply);
			}
			else if (opcode.equalsIgnoreCase("REP_logged_out")) {
                LoginPane lp = atm.getLoginPane();
                lp.recordLogout(svmReply);
			}
			else if (opcode.equalsIgnoreCase("REP_wallet_xfer")) {
                TransfersPane tp = atm.getTransfersPane();
                tp.recordXfer(svmReply);
			}
			else if (opcode.equalsIgnoreCase("REP_xfer_confirmed")) {
                TransfersPane tp = atm.getTransfersPane();
                tp.recordXconf(svmReply);
			}
			else if (opcode.equalsIgnoreCase("REP_balances")) {
                HoldingsPane hp = atm.getHoldingsPane();
				if (svmReply.isError()) {
					// Component.setCursor(null) makes the pane inherit its parent's cursor again
					// before the error is shown.
					hp.setCursor(null);
					atm.showError("unable to obtain balances", svmReply.getErrMsg());
				}
				else {
					hp.recordBalances(svmReply);
				}
			}
			else if (opcode.equalsIgnoreCase("REP_tranches")) {
                HoldingsPane hp = atm.getHoldingsPane();
				if (svmReply.isError()) {
					hp.setCursor(null);
					atm.showError("unable to obtain tranche list", svmReply.getErrMsg());
				}
				else {
					hp.recordTranches(svmReply);
				}
			}
			else if (opcode.equalsIgnoreCase("REP_account_details")) {
				ConfigPane cp = atm.getConfigPane();
				if (svmReply.isError()) {
					cp.setCursor(null);
					atm.showError("unable to obtain account details", svmReply.getErrMsg());
				}
				else {
					cp.recordDetails(svmReply);
				}
				
			}
			else if (opcode.equalsIgnoreCase("REP_details_config")) {
				ConfigPane cp = atm.getConfigPane();
				if (svmReply.isError()) {
					cp.setCursor(null);
					atm.showError("unable to modify account details", svmReply.getErrMsg());
				}
				else {
					cp.recordChanges(svmReply);
				}
			}
			else if (opcode.equalsIgnoreCase("REP_betting_init")) {
                PlayPane pp = atm.getPlayPane();
				if (svmReply.isError()) {
					pp.setCursor(null);
					// resetButtons runs as well as the cursor reset, so the play controls are
					// restored after a failed start.
					pp.resetButtons();
					atm.showError("unable to initialize betting", svmReply.getErrMsg());
				}
				else {
					pp.recordStart(svmReply);
				}
			}
			else if (opcode.equalsIgnoreCase("REP_betting_ended")) {
                PlayPane pp = atm.getPlayPane();
				if (svmReply.isError()) {
					pp.setCursor(null);
					pp.resetButtons();
					atm.showError("unable to cease betting", svmReply.getErrMsg());
				}
				else {
					pp.recordStop(svmReply);
				}
			}
			else if (opcode.equalsIgnoreCase("REP_stats")) {
                StatsPane sp = atm.getStatsPane();
				if (svmReply.isError()) {
					sp.setCursor(null);
					atm.showError("unable to obtain game stats", svmReply.getErrMsg());
				}
				else {
					sp.recordStats(svmReply);
				}
			}
			else if (opcode.equalsIgnoreCase("REP_tranche_modified")) {
                HoldingsPane hp = atm.getHoldingsPane();
				if (svmReply.isError()) {
					hp.setCursor(null);
					atm.showError("unable to modify tranche", svmReply.getErrMsg());
				}
				else {
					hp.recordTrancheMod(svmReply);
				}
			}
			else if (opcode.equalsIgnoreCase("REP_order_book")) {
                MarketPane mp = atm.getMarketPane();
				if (svmReply.isError()) {
					mp.setCursor(null);
					atm.showError("unable to obtain order list", svmReply.getErrMsg());
				}
				else {
					mp.recordOrders(svmReply);
				}
			}
			else if (opcode.equalsIgnoreCase("REP_account_hist")) {
                HistoryPane hp = atm.getHistoryPane();
				if (svmReply.isError()) {
					hp.setCursor(null);
					atm.showError("unable to obtain account history", svmReply.getErrMsg());
				}
				else {
					hp.recordAcctHistory(svmReply);
				}
			}
			else if (opcode.equalsIgnoreCase("REP_tranche_hist")) {
                HistoryPane hp = atm.getHistoryPane();
				if (svmReply.isError()) {
					hp.setCursor(null);
					atm.showError("unable to obtain account history", svmReply.getErrMsg());
				}
				else {
					hp.recordTrancheHistory(svmReply);
				}
			}
			else {
				Log.error("Unrecognized ABC reply opcode, " + opcode);
			}
		}
		else {
			Log.error("Unexpected (Presence?) packet: " + packet.toXML());
		}
		
		// Filters are per request, so the one registered under this packet ID is dropped once its
		// reply is handled.
		removeFilter(packet.getPacketID());
	}
	
	//
	// Used by UI pane classes to send a request to ABC.
	//
	public boolean sendRequest(ABCClientBlock cBlock) {
		// Only REQ_ opcodes may be sent; the reply dispatch above expects REP_ counterparts.
		if ((cBlock == null) || (! cBlock.getOpcode().startsWith("REQ_"))) {
			Log.error("Missing or improper ABC client block");
			return false;
		}
		
		// The signature data must be built before signXML signs it.
		cBlock.buildSigData();
		
		VsSecrets secrets = m_Plugin.getLoginSecrets();
		if (! cBlock.signXML(secrets.getPrivKey())) {
			Log.error("Unable to sign output XML");
			return false;
		}
		
        // 5 KB is only the starting capacity; the builder grows for larger blocks.
        StringBuilder clearBlock = new StringBuilder(5 * 1024);
        clearBlock.append("<clientBlock>");
        clearBlock.append(cBlock.getClientBlockXML());
        // The signature element is left out when signing produced an empty signature.
        if (! cBlock.getSignature().isEmpty()) {
        	clearBlock.append("<signature>" + cBlock.getSignature());
        	clearBlock.append("</signature>");
        }
        clearBlock.append("</clientBlock>");
	        
        //
        // Important note: When sending data to some peer (SVM, in this case)
        // this MUST be encrypted using the peer's pubkey.  Only that way
        // can the peer guarantee it is talking to the intended recipient.
        //
		String encBlock = EncodingUtils.makeBase64PubkeyEncStr(clearBlock.toString(), secrets.getSVMKey());
		// A null or empty result means encryption failed, and nothing is sent.
		if (encBlock == null || encBlock.isEmpty()) {
			Log.error("Error encrypting client block for ABC");
			return false;
		}
    
		//
		// This is a Sync operation: it blocks until a reply arrives or the
		// timeout expires, so it can hold up the caller (and the UI) meanwhile.
		//
		XMPPConnection conn = m_Plugin.getOFSConnection(); 
		VscState stData = m_Plugin.getVscState();
	        
		String opcode = cBlock.getOpcode();
		SVGSVMIQ svmReq = new SVGSVMIQ();
		// Read-only queries go as GET and all other requests (login, transfers, config changes,
		// betting) as SET; these are exact, case-sensitive matches, unlike the reply dispatch.
		if (opcode.equals("REQ_balances") ||
			opcode.equals("REQ_tranches") ||
			opcode.equals("REQ_account_details") ||
			opcode.equals("REQ_stats") ||
			opcode.equals("REQ_order_book") ||
			opcode.equals("REQ_logout") ||
			opcode.equals("REQ_account_hist") ||
			opcode.equals("REQ_tranche_hist")) {
	    	svmReq.setType(IQ.Type.GET);
		}
		else {
		    svmReq.setType(IQ.Type.SET);
		}
		svmReq.setFrom(conn.getUser());
		svmReq.setTo(conn.getServiceName());
		// The counter makes each ID distinct, e.g. counter value 17 gives "svm_17", and the reply
		// is matched by this ID.
		String pId = "svm_" + stData.getNextOFSid();
		svmReq.setPacketID(pId);
		svmReq.setOpcode("REQ_svm_message");
		svmReq.setSVMId(secrets.getSVMId());
		svmReq.setMsgBlob(encBlock);
		
		PacketIDFilter pFilter = new PacketIDFilter(pId);
		// The collector is created before sendPacket so a reply arriving at once is not missed.
		PacketCollector repColl = conn.createPacketCollector(pFilter);
		conn.sendPacket(svmReq);
		stData.setLastActivity(svmReq);
		
		SVGSVMIQ rep = null;
		
		// nextResult waits at most the plugin's timeout and returns null if nothing arrives.
		IQ reply = (IQ) repColl.nextResult(m_Plugin.getTimeout());
		// Cancelling stops the collector from gathering any further packets with this ID.
		repColl.cancel();
		if (! (reply instanceof SVGSVMIQ)) {
			// No reply in time, or the server's own error in place of an ABC reply: build a
			// fake error reply
			rep = new SVGSVMIQ();
			rep.setOpcode("REP_svm_message");
		    rep.setFrom(svmReq.getTo());
		    rep.setTo(svmReq.getFrom());
		    rep.setPacketID(pId);
		    rep.setType(IQ.Type.ERROR);
		    SVMBlock fakeRep = new SVMBlock(true);
		    // A timeout (null) gives 504 and "request timed out"; any other non-ABC reply gives
		    // 502 with that packet's error appended.
		    fakeRep.setErrCode(reply == null ? 504 : 502);
		    fakeRep.setErrMsg(reply == null ? "request timed out" : "no ABC reply, " + reply.getError());
		    fakeRep.setOpcode(opcode);
		    // The blob is unencrypted XML, so processPacket handles it as an error reply rather
		    // than decrypted data.
		    rep.setRepBlob(fakeRep.getXML());
		}
		else {
			rep = (SVGSVMIQ) reply;
		}
		
		// The reply is handled on the calling thread, and true is returned even for an error
		// reply: it only means the request went out.
		processPacket(rep);
		return true;
	}
	
	//
	// Async counterpart of sendRequest(); the reply is handled later
	// through the registered packet filter.
	//
	public boolean sendAsyncRequest(ABCClientBlock cBlock) {
		// Builds, signs and encrypts the request with the same steps as sendRequest, but does not
		// wait for the reply.
		if ((cBlock == null) || (! cBlock.getOpcode().startsWith("REQ_"))) {
			Log.error("Missing or improper ABC client block");
			return false;
		}
		
		cBlock.buildSigData();
		
		VsSecrets secrets = m_Plugin.getLoginSecrets();
		if (! cBlock.signXML(secrets.getPrivKey())) {
			Log.error("Unable to sign output XML");
			return false;
		}
		
        StringBuilder clearBlock = new StringBuilder(5 * 1024);
        clearBlock.append("<clientBlock>");
        clearBlock.append(cBlock.getClientBlockXML());
        if (! cBlock.getSignature().isEmpty()) {
        	clearBlock.append("<signature>" + cBlock.getSignature());
        	clearBlock.append("</signature>");
        }
        clearBlock.append("</clientBlock>");
	        
        //
        // Important note: When sending data to some peer (SVM, in this case)
        // this MUST be encrypted using the peer's pubkey.  Only that way
        // can the peer guarantee it is talking to the intended recipient.
        //
		String encBlock = EncodingUtils.makeBase64PubkeyEncStr(clearBlock.toString(), secrets.getSVMKey());
		if (encBlock == null || encBlock.isEmpty()) {
			Log.error("Error encrypting client block for ABC");
			return false;
		}
    
		XMPPConnection conn = m_Plugin.getOFSConnection(); 
		VscState stData = m_Plugin.getVscState();
	        
		String opcode = cBlock.getOpcode();
		SVGSVMIQ svmReq = new SVGSVMIQ();
		if (opcode.equals("REQ_balances") ||
			opcode.equals("REQ_tranches") ||
			opcode.equals("REQ_account_details") ||
			opcode.equals("REQ_stats") ||
			opcode.equals("REQ_order_book") ||
			opcode.equals("REQ_logout") ||
			opcode.equals("REQ_account_hist") ||
			opcode.equals("REQ_tranche_hist")) {
	    	svmReq.setType(IQ.Type.GET);
		}
		else {
		    svmReq.setType(IQ.Type.SET);
		}
		svmReq.setFrom(conn.getUser());
		svmReq.setTo(conn.getServiceName());
		String pId = "svm_" + stData.getNextOFSid();
		svmReq.setPacketID(pId);
		svmReq.setOpcode("REQ_svm_message");
		svmReq.setSVMId(secrets.getSVMId());
		svmReq.setMsgBlob(encBlock);
		
		PacketIDFilter pFilter = new PacketIDFilter(pId);
		// Registered before sending so a reply that arrives at once still matches; processPacket
		// removes it.
		addFilter(pId, pFilter);
		
		conn.sendPacket(svmReq);
		stData.setLastActivity(svmReq);
		
		// True means only that the packet was sent; the reply reaches processPacket later.
		return true;
	}
}
