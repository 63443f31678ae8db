/*
 * Sends signed, encrypted request blocks to the SVX service over the OFS XMPP connection, and
 * routes each reply and each OFS broadcast message to the matching exchange-tab pane. sendRequest
 * signs the client block, wraps it, encrypts it to the SVX public key and sends it as an IQ with a
 * fresh svx_ ID. It then waits on a collector for the reply, or builds a local error reply, and
 * hands it to processPacket. processPacket decrypts or decodes the reply blob, parses it, checks
 * its signature and dispatches on its opcode; packets matched by the connection filter arrive
 * through the same method. A table of pending packet-ID filters is shared by addFilter and
 * removeFilter, which rebuild this listener's registration on the connection after each change.
 */
package org.alrinex.spark;

import java.security.PublicKey;
import java.util.Hashtable;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.Base64;
import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.ui.svx.XTabManager;

public final class SVXListener implements PacketListener, Runnable
{
    private WalletClient m_Plugin;
    /**
     * Pending reply filters keyed by packet ID; change it only through addFilter and removeFilter
     * so the connection's OR filter is rebuilt to match.
     */
    private Hashtable<String, PacketIDFilter> m_FilterMap;

    public SVXListener(WalletClient plugin)
    {
        this.m_Plugin = plugin;
        m_FilterMap = new Hashtable();
    }

    /**
     * Handles one inbound packet, whether the connection delivers it through the registered filter
     * or sendRequest passes it in directly. Most exits remove the packet's ID from the filter
     * table, so the listener stops matching that ID once it is handled.
     */
    public void processPacket(Packet packet)
    {
        XTabManager xtm = m_Plugin.getExchangeTabManager();
        VscState stData = m_Plugin.getVscState();

        if (packet instanceof Message) // can only be from OFS, so...
        {
            // The extension is looked up by element name and namespace, and only an SVGSVXMessage
            // instance is accepted.
            PacketExtension pExt = packet.getExtension("vsc_ofs", "jabber:message:silent-vault#vsc-ofs");

            if ((pExt == null) || (!(pExt instanceof SVGSVXMessage)))
            {
                Log.error("Message from OFS without valid extension");
                return;
            }

            SVGSVXMessage broadCst = (SVGSVXMessage) pExt;

            if (!broadCst.getOpcode().equalsIgnoreCase("NFY_sys_broadcast"))
            {
                Log.error("Weird opcode on Message packet extension, " + broadCst.getOpcode());
                return;
            }

            String level = broadCst.getLevel();

            // Level strings are matched exactly and case-sensitively, unlike the opcode check
            // above, so "Info" or any unknown level is shown as an error.
            if (level.equals("info"))
            {
                xtm.showInfo(broadCst.getText());
            } else if (level.equals("warning"))
            {
                xtm.showWarning(broadCst.getText());
            } else // assume debug/error, lump together
            {
                xtm.showError(broadCst.getText());

                // special case for OFS shutdown notice
                if (broadCst.getText().endsWith("shutting down NOW"))
                {
                    xtm.getMenuPane().pushDisconnect();
                }
            }
        } else if (packet instanceof IQ)
        {
            if (!(packet instanceof SVGSVXIQ))
            {
                Log.error("Unexpected IQ packet, " + packet.toXML());
                removeFilter(packet.getPacketID());
                return;
            }

            SVGSVXIQ svxMsg = (SVGSVXIQ) packet;
            // Activity is recorded before any validation, so replies rejected below still count as
            // activity.
            stData.setLastActivity(svxMsg);
            String repBlob = svxMsg.getRepBlob();

            // Only ERROR replies may carry an empty blob; they go on to the error handling below.
            if (repBlob.isEmpty() && svxMsg.getType() != IQ.Type.ERROR)
            {
                Log.debug("Empty SVX reply blob, cannot process");
                removeFilter(packet.getPacketID());
                return;
            }

            SVXBlock svxReply = null;
            String reply = null;
            String opcode = null;
            VsSecrets secrets = m_Plugin.getLoginSecrets();
            // A null result means the blob could not be decrypted with our private key, and the
            // plain-text paths below are tried instead.
            String decBlob = EncodingUtils.getStrFromBase64PubkeyEnc(repBlob, secrets.getPrivKey());

            if (decBlob == null)
            {
                // Error replies, including the local ones sendRequest builds, carry plain block
                // XML and are wrapped in an svxBlock root so they parse. If that fails, the IQ's
                // own error message and code are shown instead.
                if (svxMsg.getType() == IQ.Type.ERROR)
                {
                    svxReply = new SVXBlock(true);
                    reply = "<svxBlock>" + repBlob + "</svxBlock>";

                    if (!svxReply.parseBlock(reply))
                    {
                        xtm.showError(svxMsg.getErrMsg(), "code " +  svxMsg.getErrCode());

                        removeFilter(packet.getPacketID());
                        return;
                    }

                    opcode = svxReply.getOpcode();
                } else
                {
                    // A non-error reply that did not decrypt is treated as Base64 of plain block
                    // XML; of those, only REP_offers is accepted.
                    svxReply = new SVXBlock(false);
                    reply = "<svxBlock>" + new String(Base64.decode(repBlob)) + "</svxBlock>";

                    if (!svxReply.parseBlock(reply))
                    {
                        Log.error("Unable to parse clear SVX reply");
                        xtm.showError("SVX clear reply message did not parse");
                        removeFilter(packet.getPacketID());
                        return;
                    }

                    opcode = svxReply.getOpcode();

                    if (!opcode.equalsIgnoreCase("REP_offers"))
                    {
                        Log.error("SVX reply opcode " + opcode + " not encrypted!");
                        xtm.showError("SVX reply message wasn't encrypted, ignored");
                        removeFilter(packet.getPacketID());
                        return;
                    }
                }
            } else
            {
                svxReply = new SVXBlock(false);
                reply = "<svxBlock>" + decBlob + "</svxBlock>";

                if (!svxReply.parseBlock(reply))
                {
                    Log.error("Unable to parse SVX reply block");
                    xtm.showError("SVX encrypted reply message did not parse");
                    removeFilter(packet.getPacketID());
                    return;
                }

                opcode = svxReply.getOpcode();
            }

            // Only non-error blocks are signature-checked, using the SVX public key from the login
            // secrets.
            if (!svxReply.isError()) // don't check sig on error reply, lots of special cases
            {
                PublicKey svxKey = secrets.getSVXKey();

                if (svxKey == null)
                {
                    Log.error("No SVX pubkey available for sig check");
                    removeFilter(packet.getPacketID());
                    return;
                }

                if (!svxReply.sigVerify(svxKey))
                {
                    Log.error("SVX signature check failed on " + opcode);
                    removeFilter(packet.getPacketID());
                    return;
                }
            }

            if (opcode.equalsIgnoreCase("REP_config"))
            {
                xtm.getConnectPane().processConfigReply(svxReply);

                if (!svxReply.isError())
                {
                    // On a successful config reply, a transition to state 2 is queued. Calling
                    // run() on the Thread object executes makeTransition on the current thread
                    // before this method continues.
                    xtm.queueTransition(2);
                    new Thread(this).run();
                }
            } else if (opcode.equalsIgnoreCase("REP_purchase_terms"))
            {
                xtm.getBuyPane().processPurchaseTerms(svxReply);
            } else if (opcode.equalsIgnoreCase("REP_sale_terms"))
            {
                xtm.getSellPane().processSaleTerms(svxReply);
            } else if (opcode.equalsIgnoreCase("REP_voucher_sold"))
            {
                xtm.getSellPane().processFundingReply(svxReply);
            } else if (opcode.equalsIgnoreCase("REP_offer_entered"))
            {
                xtm.getTradePane().processOfferReply(svxReply);
            } else if (opcode.equalsIgnoreCase("REP_offer_funded"))
            {
                // The same opcode goes to a different pane depending on the current exchange-tab
                // state: 9 to the trade pane, 6 to the offers pane, 11 to the accept pane; any
                // other state is only logged.
                int xTabState = xtm.getCurrentState();
                if (xTabState == 9)
                {
                    xtm.getTradePane().processFundingReply(svxReply);
                } else if (xTabState == 6)
                {
                    xtm.getOffersPane().processFundingReply(svxReply);
                } else if (xTabState == 11)
                {
                    xtm.getAcceptPane().processFundingReply(svxReply);
                } else
                {
                    Log.error("Unexpected XTab state on " + opcode + ": " + xTabState);
                }
            } else if (opcode.equalsIgnoreCase("REP_offers"))
            {
                xtm.getSearchPane().processOffersReply(svxReply);
            } else if (opcode.equalsIgnoreCase("REP_accept_entered"))
            {
                xtm.getAcceptPane().processAcceptReply(svxReply);
            } else if (opcode.equalsIgnoreCase("REP_offer_status"))
            {
                xtm.getOffersPane().processOffersReply(svxReply);
            } else if (opcode.equalsIgnoreCase("REP_offer_pickup"))
            {
                xtm.getOffersPane().processPickupReply(svxReply);
            } else if (opcode.equalsIgnoreCase("REP_offer_canceled"))
            {
                xtm.getOffersPane().processCancelReply(svxReply);
            } else if (opcode.equalsIgnoreCase("REP_timeout"))
            {
                // REP_timeout is the local error block built by sendRequest, shown for example as
                // "timed out" with "code 504".
                xtm.showError(svxReply.getErrMsg(), "code " + svxReply.getErrCode());
            } else
            {
                Log.error("Unrecognized SVX reply opcode, " + opcode);
            }
        } else
        {
            // Presence and any other packet types are only logged.
            Log.error("Unexpected (Presence?) packet: " + packet.toXML());
        }

        removeFilter(packet.getPacketID());
    }

    /**
     * Signs, encrypts and sends one client request, then blocks for up to the plugin timeout and
     * processes the reply on the calling thread. Returns false only when the block is invalid or
     * cannot be signed or encrypted; once the request is sent it returns true whatever the reply.
     */
    public boolean sendRequest(SVXClientBlock cBlock)
    {
        // The client opcode must start with "REQ_", as in REQ_get_offers.
        if (cBlock == null || !cBlock.getOpcode().startsWith("REQ_"))
        {
            Log.error("Missing or improper SVX client block");
            return false;
        }

        // The signature data has to be built before signXML can sign it.
        cBlock.buildSigData();

        VsSecrets secrets = m_Plugin.getLoginSecrets();

        if (!cBlock.signXML(secrets.getPrivKey()))
        {
            Log.error("Unable to sign output XML");
            return false;
        }

        StringBuilder clearBlock = new StringBuilder(5 * 1024);

        clearBlock.append("<clientBlock>");
        clearBlock.append(cBlock.getClientBlockXML());

        // The signature element is added only when non-empty, giving
        // <clientBlock>…<signature>…</signature></clientBlock>.
        if (!cBlock.getSignature().isEmpty())
        {
            clearBlock.append("<signature>" + cBlock.getSignature());
            clearBlock.append("</signature>");
        }

        clearBlock.append("</clientBlock>");

        String encBlock = EncodingUtils.makeBase64PubkeyEncStr(clearBlock.toString(), secrets.getSVXKey());

        if (encBlock == null || encBlock.isEmpty())
        {
            Log.error("Error encrypting client block for SVX");
            return false;
        }

        XMPPConnection conn = m_Plugin.getOFSConnection();
        VscState stData = m_Plugin.getVscState();
        String opcode = cBlock.getOpcode();
        SVGSVXIQ svxReq = new SVGSVXIQ();

        // These three opcodes are sent as GET; every other opcode is sent as SET.
        if (opcode.equals("REQ_discover_config")
            || opcode.equals("REQ_get_offers")
            || opcode.equals("REQ_offer_status"))
        {
            svxReq.setType(IQ.Type.GET);
        } else
        {
            svxReq.setType(IQ.Type.SET);
        }

        svxReq.setFrom(conn.getUser());
        svxReq.setTo(conn.getServiceName());
        // The ID comes from the shared OFS counter; for example, a counter value of 17 gives
        // "svx_17", which both the collector and the reply use.
        String pId = "svx_" + stData.getNextOFSid();
        svxReq.setPacketID(pId);
        // The outer IQ opcode is always REQ_svx_message; the real request opcode travels inside
        // the encrypted blob.
        svxReq.setOpcode("REQ_svx_message");
        svxReq.setSVXId(secrets.getSVXId());
        svxReq.setMsgBlob(encBlock);

        PacketIDFilter pFilter = new PacketIDFilter(pId);
        // The collector is created before sending so a fast reply cannot slip past it.
        PacketCollector repColl = conn.createPacketCollector(pFilter);

        conn.sendPacket(svxReq);
        stData.setLastActivity(svxReq);
        SVGSVXIQ rep = null;

        // nextResult returns null when the timeout elapses with no matching packet.
        IQ reply = (IQ) repColl.nextResult(m_Plugin.getTimeout());

        // On timeout, a local ERROR reply is built (opcode REP_timeout, code 504, "timed out"),
        // and likewise when the server's own error comes in place of an SVX reply (code 502).
        // Its blob is plain block XML; processPacket shows it to the user as an error.
        if (!(reply instanceof SVGSVXIQ))
        {
            rep = new SVGSVXIQ();

            rep.setOpcode("REP_svx_message");
            rep.setFrom(svxReq.getTo());
            rep.setTo(svxReq.getFrom());
            rep.setPacketID(pId);
            rep.setType(IQ.Type.ERROR);

            SVXBlock fakeRep = new SVXBlock(true);
            fakeRep.setErrCode(reply == null ? 504 : 502);
            fakeRep.setErrMsg(reply == null ? "timed out" : "no SVX reply, " + reply.getError());
            fakeRep.setOpcode("REP_timeout");
            rep.setRepBlob(fakeRep.getXML());
        } else
        {
            rep = (SVGSVXIQ) reply;
        }

        // Cancelling the collector stops it from queueing further packets with this ID.
        repColl.cancel();

        // sendRequest never adds this ID to the filter table, so the removeFilter calls inside
        // processPacket do nothing for it unless the ID was added elsewhere.
        processPacket(rep);
        return true;
    }

    @Override
    public void run()
    {
        m_Plugin.getExchangeTabManager().makeTransition();
    }

    /**
     * Ignores a null or empty ID, a null filter, or an ID already present, where the first filter
     * is kept; otherwise it re-registers the listener.
     */
    public synchronized void addFilter(String ID, PacketIDFilter filter)
    {
        if (ID == null || ID.isEmpty() || filter == null || m_FilterMap.containsKey(ID))
        {
            return;
        }

        m_FilterMap.put(ID, filter);
        resetConnFilter();
    }

    /**
     * An unknown ID returns without touching the connection.
     */
    public synchronized void removeFilter(String ID)
    {
        if (ID == null || ID.isEmpty() || !m_FilterMap.containsKey(ID))
        {
            return;
        }
        
        m_FilterMap.remove(ID);
        resetConnFilter();
    }

    /**
     * Removes this listener, then adds it back once, with an OR of the plugin's SVX message filter
     * (if one is set) and all pending ID filters. With neither, the listener stays unregistered.
     */
    private synchronized void resetConnFilter()
    {
        OrFilter of = new OrFilter();

        for (String packetId : m_FilterMap.keySet())
        {
            PacketIDFilter filt = m_FilterMap.get(packetId);
            of.addFilter(filt);
        }

        XMPPConnection conn = m_Plugin.getOFSConnection();
        // Removing first keeps the listener from being registered twice with different filters.
        conn.removePacketListener(this);
        PacketFilter msgFilter = m_Plugin.getSVXMsgFilter();

        if (msgFilter != null)
        {
            of.addFilter(msgFilter);
        }

        if (msgFilter != null || !m_FilterMap.isEmpty())
        {
            conn.addPacketListener(this, of);
        }
    }
}
