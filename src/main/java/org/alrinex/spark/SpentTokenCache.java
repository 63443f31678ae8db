/*
 * Keeps a map from each spent token to the VS number it was recorded under, mirrors it to
 * spentTokens.xml in the Spark user home, and asks the OFS server to delete spent tokens for the
 * logged-in VS number. initSpentTokens loads the file at startup, and recordToken adds a token and
 * rewrites the file. Once ten or more tokens sit under one number, recordToken starts a purge.
 * purgeSpentTokens sends a signed, encrypted list of the current number's tokens and verifies the
 * signature on the server's confirmation. It then drops the confirmed tokens from the map and the
 * wallet token table and rewrites the file. Each file line is the VS number, "::", and the token's
 * XML.
 */
package org.alrinex.spark;

import java.awt.Cursor;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.ui.TokenTableModel;
import org.alrinex.spark.ui.wallet.HomePane;
import org.alrinex.spark.ui.wallet.WTabManager;

public final class SpentTokenCache
{
    private WalletClient m_Plugin;
    /**
     * Keys are spent tokens and values the VS number they were recorded under; membership is
     * tested by key, so XMLToken equality decides what counts as a duplicate.
     */
    private ConcurrentHashMap<XMLToken, String> m_SpentTokens;
    private String m_SpentTokensPath;

    public SpentTokenCache(WalletClient plugin)
    {
        m_Plugin = plugin;
        m_SpentTokensPath = m_Plugin.getSparkUserHome() + File.separator + "spentTokens.xml";
        m_SpentTokens = new ConcurrentHashMap<XMLToken, String>();
    }

    /**
     * Loads the cache file into the map, first creating an empty file if none exists. Returns
     * false if the path is unset or the file cannot be opened. A read or parse error on a line is
     * logged, the result becomes false, and reading goes on.
     */
    public boolean initSpentTokens()
    {
        if (m_SpentTokensPath == null || m_SpentTokensPath.isEmpty())
        {
            Log.error("Spent tokens cache file not set");
            return false;
        }

        File stFile = new File(m_SpentTokensPath);

	if (!stFile.exists())
	{
	    try
            {
		// A failed create is only logged; the open below then reports the missing file.
		if (!stFile.createNewFile())
                {
		    Log.error("Could not create empty spent tokens file " + stFile);
		}
	    } catch (IOException ioe)
            {
		Log.error("Error creating empty spent tokens file", ioe);
	    }
	}

	FileReader fr = null;

	try
        {
	    fr = new FileReader(m_SpentTokensPath);
	} catch (FileNotFoundException fnfe)
        {
	    Log.error("Could not open spent tokens file", fnfe);
	    return false;
	}

	BufferedReader br = new BufferedReader(fr);

	String line = null;
	boolean ok = true;

	do
        {
	    try
            {
		line = br.readLine();

		// An empty line ends reading just as end of file does.
		if (line == null || line.isEmpty())
                {
		    break;
                }

                // For example, "12::<token…/>" splits into two parts; any other number of parts is
                // treated as a corrupt line.
                String[] tokLine = line.split("::");

                if (tokLine.length != 2)
                {
                    throw new DocumentException("Spent token corrupt line: " + line);
                }

		XMLToken token = XMLToken.getTokenRep(tokLine[1], true);
		// If a token appears on two lines, the later line's VS number wins.
		m_SpentTokens.put(token, tokLine[0]);
	    } catch (IOException ioe)
            {
		Log.error("Spent token read error", ioe);
		ok = false;
	    } catch (DocumentException de)
            {
		Log.error("Spent token parse problem", de);
		ok = false;
	    }
	} while (line != null);

	try
        {
	    fr.close();
	} catch (IOException ioe) { }

	return ok;
    }

    /**
     * Rewrites the whole file from the map, since PrintWriter truncates it on open. Synchronized
     * so two rewrites cannot interleave. Returns false on an open failure or a write error.
     */
    public synchronized boolean syncSpentTokens()
    {
	PrintWriter pw = null;

        try
        {
            pw = new PrintWriter(m_SpentTokensPath);
        } catch (FileNotFoundException fnfe)
        {
            Log.error("Could not open spent tokens file for write", fnfe);
            return false;
	} 

        for (XMLToken tok : m_SpentTokens.keySet())
        {
            pw.println(m_SpentTokens.get(tok) + "::" + tok.toXML());
        }

        pw.flush();
        pw.close();

        // PrintWriter keeps its write errors to itself; checkError reports them.
        if (pw.checkError())
        {
            Log.error("Could not write the spent tokens file");
            return false;
        }

        return true;
    }

    public boolean spentBefore(XMLToken token)
    {
        // A null token is never reported as spent.
        if (token == null)
        {
            return false;
        }

        return m_SpentTokens.containsKey(token);
    }

    /**
     * Stores the token and rewrites the file at once. A null token skips the store, but the count
     * check still runs. When vsNum holds ten or more tokens, for example at the tenth, a purge
     * starts; the purge acts on the logged-in VS number, not on vsNum.
     */
    public void recordToken(XMLToken token, String vsNum)
    {
        if (token != null)
        {
            m_SpentTokens.put(token, vsNum);
            syncSpentTokens();
        }

        ArrayList<XMLToken> ourSpentToks = getSpentTokens(vsNum);

        if (ourSpentToks.size() >= 10)
        {
            if (!purgeSpentTokens())
            {
                Log.error("Could not auto-purge spent tokens from " + vsNum);
            }
        }
    }

    /**
     * Returns true without contacting the server, after rewriting the file, when no token is held
     * under the logged-in VS number. Otherwise it needs a live connection and returns false if
     * signing, encryption, the reply, decryption or the confirmation signature fails.
     */
    public boolean purgeSpentTokens()
    {
        VscState vsState = m_Plugin.getVscState();
        VsSecrets secrets = m_Plugin.getLoginSecrets();
        String vsNum = secrets.getVSnumber();

        if (m_SpentTokens.isEmpty() || !m_SpentTokens.containsValue(vsNum))
        {
            syncSpentTokens();
            return true;
        }
        
        XMPPConnection conn = m_Plugin.getOFSConnection();

        if (conn == null || !conn.isConnected())
        {
            return false;
        }

        StringBuilder pDets = new StringBuilder(2048);

        pDets.append("<purgeDetails>");
        pDets.append("<vs_number>" + vsNum + "</vs_number>");
        pDets.append("<sdshash>" + new String(secrets.getVoucherIndex()));
        pDets.append("</sdshash>");
        pDets.append("<cap>" + secrets.getVouchRWCap() + "</cap>");
        pDets.append("<spentTokens>");

        int purgeTokCnt = 0;

        // Only tokens under the current VS number are listed; purgeTokCnt counts them.
        for (XMLToken tok : m_SpentTokens.keySet())
        {
            if (m_SpentTokens.get(tok).equals(vsNum))
            {
                pDets.append(tok.toXML());
                purgeTokCnt++;
            }
        }

        pDets.append("</spentTokens>");

        byte[] sig = null;
        boolean ok = false;
        Signature pSig = null;

        try
        {
            // The SHA1withRSA signature covers the details built so far, using the platform
            // default charset, and is computed before the signature element is appended.
            pSig = Signature.getInstance("SHA1withRSA");
            pSig.initSign(secrets.getPrivKey());
            pSig.update(pDets.toString().getBytes());
            sig = pSig.sign();
            ok = true;
        } catch (NoSuchAlgorithmException nsae)
        {
            Log.error("No such signature algorithm", nsae);
        } catch (InvalidKeyException ike)
        {
            Log.error("Invalid privkey for token purge signature", ike);
        } catch (SignatureException se) 
        {
            Log.error("Unable to create token purge signature", se);
        }

        if (!ok)
        {
            Log.error("Could not place signature on token purge <purgeDetails/>");
            return false;
        }

        pDets.append("<signature>" + StringUtils.encodeBase64(sig, false));
        pDets.append("</signature>");
        pDets.append("</purgeDetails>");

        // The signed details are encrypted to the VP public key, not the SVX key.
        String encDets = EncodingUtils.makeBase64PubkeyEncStr(pDets.toString(), secrets.getVPKey());

        if (encDets == null)
        {
            return false;
        }

        OFSMessage purgeToks = new OFSMessage();

        purgeToks.setType(IQ.Type.SET);
        purgeToks.setFrom(conn.getUser());
        purgeToks.setTo(conn.getServiceName());
        purgeToks.setPacketID("purge_" + vsState.getNextOFSid());
        purgeToks.setOpcode("REQ_delete_spent_tokens");
        purgeToks.setVoucher_publisher(secrets.getPublisher());
        purgeToks.setPurgeDetails(encDets);

        PacketIDFilter pFilt = new PacketIDFilter(purgeToks.getPacketID()); 
        // The collector is created before sending so the reply is not missed.
        PacketCollector repColl = conn.createPacketCollector(pFilt);
        WTabManager tabm = m_Plugin.getWalletTabManager();
        // The wait cursor is reset to the default on every exit path that follows.
        tabm.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        conn.sendPacket(purgeToks);
        vsState.setLastActivity(purgeToks);

        Packet pRep = repColl.nextResult(m_Plugin.getTimeout());
        repColl.cancel();

        // No reply in time, or the server's own error in place of a purge reply
        if (!(pRep instanceof OFSMessage))
        {
            // A null packet means the timeout elapsed; a non-OFSMessage reply is reported with its
            // error.
            String why = (pRep == null) ? "timed out" : "no purge reply, " + pRep.getError();
            Log.error("Cannot purge spent tokens: " + why);
            tabm.setCursor(null);
            tabm.showError("cannot purge spent tokens", why);
            return false;
        }

        OFSMessage purgeRep = (OFSMessage) pRep;
        vsState.setLastActivity(purgeRep);

        if (purgeRep.getType() == IQ.Type.ERROR)
        {
            Log.error("Error purging spent tokens, code " + purgeRep.getErrcode() + ": " + purgeRep.getErrmsg());
            tabm.setCursor(null);
            tabm.showError( "warning, cannot purge spent tokens",
                            purgeRep.getErrcode() + ": " + purgeRep.getErrmsg(),
                            "will retry automatically at next logout");
            return false;
        }

        String encRep  = purgeRep.getPurged();
        String decRep = EncodingUtils.getStrFromBase64PubkeyEnc(encRep, secrets.getPrivKey());

        if (decRep == null || decRep.isEmpty())
        {
            Log.error("Token purge reply would not decrypt");
            tabm.setCursor(null);
            return false;
        }

        Element purgedElt = EncodingUtils.buildElement(decRep);

        if (purgedElt == null)
        {
            Log.error("Token purge reply was null after decrypt");
            tabm.setCursor(null);
            return false;
        }

        ArrayList<XMLToken> confirmedPurged = new ArrayList<XMLToken>(m_SpentTokens.size());
        StringBuilder signedDets = new StringBuilder(10 * 1024);
        // Children are read in order: each token adds to both the confirmed list and the signed
        // data, and a signature element verifies the token XML seen so far. Tokens after the
        // signature are not removed unless another signature follows.
        Iterator eltIt = purgedElt.elementIterator();

        while (eltIt.hasNext())
        {
            Element thisElt = (Element) eltIt.next();
            String eltName = thisElt.getName().toLowerCase();
            XMLToken token = null;

            if (eltName.equals("token"))
            {
                try
                {
                    token = XMLToken.getTokenRep(thisElt, false);
                    confirmedPurged.add(token);
                    signedDets.append(token.toXML());
                } catch (DocumentException de)
                {
                    // An unparseable token is skipped and does not enter the signed data.
                    Log.error("Unparseable token on purge confirm list: " + thisElt.getText(), de);
                }

                continue;
            }

            if (eltName.equals("signature"))
            {
                java.security.Signature vSig = null;
                ok = false;

                try
                {
                    vSig = java.security.Signature.getInstance("SHA1withRSA");
                    vSig.initVerify(secrets.getVPKey());
                    vSig.update(signedDets.toString().getBytes());
                    ok = vSig.verify(StringUtils.decodeBase64(thisElt.getTextTrim()));
                } catch (NoSuchAlgorithmException nsae)
                {
                    Log.error("No such sig verify algorithm", nsae);
                } catch (InvalidKeyException ike)
                {
                    Log.error("Invalid key for token purge confirm sig check", ike);
                } catch (SignatureException se)
                {
                    Log.error("Unable to validate token purge confirmation sig", se);
                }

                if (!ok)
                {
                    Log.error("Bad signature on token purge confirmation");
                    tabm.setCursor(null);
                    return false;
                }

                // Only after a good signature are confirmed tokens removed from the map and marked
                // spent in the home pane's token table.
                for (XMLToken tok : confirmedPurged)
                {
                    m_SpentTokens.remove(tok);
                }

                HomePane hp = tabm.getHomePane();
                TokenTableModel ttm = hp.getTokenModel();
                ttm.spendTokens(confirmedPurged);
                continue;
            }

            Log.error("spurious element in token purge confirm: " + eltName);
        }

        // Without any signature element nothing is removed, yet the file is still rewritten and
        // true is returned.
        tabm.setCursor(null);

        syncSpentTokens();
        return true;
    }

    /**
     * Removes tokens from the map only, without rewriting the file. Returns true if at least one
     * was present; a null or empty list returns false.
     */
    public boolean removeTokens(ArrayList<XMLToken> delTokens)
    {
        if (delTokens == null || delTokens.isEmpty())
        {
            return false;
        }

        boolean changed = false;

        for (XMLToken tok : delTokens)
        {
            if (m_SpentTokens.remove(tok) != null)
            {
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Returns a fresh list of the tokens whose VS number equals vsNum exactly and
     * case-sensitively.
     */
    public ArrayList<XMLToken> getSpentTokens(String vsNum)
    {
        ArrayList<XMLToken> retList = new ArrayList<XMLToken>(m_SpentTokens.size());

        for (XMLToken tok : m_SpentTokens.keySet())
        {
            if (m_SpentTokens.get(tok).equals(vsNum))
            {
                retList.add(tok);
            }
        }

        return retList;
    }

    @Override
    protected void finalize() throws Throwable
    {
        try
        {
            if (m_SpentTokens != null && !m_SpentTokens.isEmpty())
            {
                m_SpentTokens.clear();
            }
        } finally
        {
            super.finalize();
        }
    }
}
