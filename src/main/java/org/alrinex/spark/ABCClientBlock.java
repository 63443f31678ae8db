/*
 * Builds the XML text for one client request to the ABC server and signs it with the client's RSA
 * key. The setters check and store the request parameters. buildSigData then writes an
 * opcode-specific XML string from the inherited opcode, session id and these fields into
 * m_ClientBlockXML. signXML signs that string and stores the Base64 signature through
 * setSignature. signXML refuses an empty string, so buildSigData has to run before it.
 */
package org.alrinex.spark;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.jivesoftware.smack.util.Base64;
import org.jivesoftware.spark.util.log.Log;

/**
 * Encapsulates a client message block to the ABC server.
 *
 */
public final class ABCClientBlock extends SVMClientBlock {

	/**
	 * These two constants are the only values setMod accepts; buildSigData writes the accepted one
	 * as the <mod> element.
	 */
	public static final String M_TrancheModTopup = "topup";
	public static final String M_TrancheModLiq = "liquidate";
	
	// Config parameters
	private Float m_TrancheSize;
	private Float m_ProfitTarget;
	private Float m_StopLoss;	
	private String m_SalePolicy;
	private String m_PurchPolicy;
	private Boolean m_UseVFQ;
	
	// Betting parameters
	private Double m_Bankroll;
	private Float m_IBRatio;
	
	// Tranche modification
	private Integer m_TrancheId;
	/**
	 * This starts empty, so a REQ_modify_tranche block built without a successful setMod sends an
	 * empty <mod></mod> element.
	 */
	private String m_Mod = "";
	private Double m_TopUp;
	
	/**
	 * Every numeric field starts at zero and both policies start empty, so buildSigData always has
	 * a value to format even for fields never set.
	 */
	public ABCClientBlock() {
		m_PurchPolicy = "";	
		m_SalePolicy = "";
	    m_TrancheSize = new Float(0);
		m_ProfitTarget = new Float(0);
		m_StopLoss = new Float(0);	
		m_Bankroll = new Double(0);
		m_IBRatio = new Float(0);
		m_TrancheId = new Integer(0);
		m_TopUp = new Double(0);
		m_UseVFQ = new Boolean(false);
	}
	
	/*
	 * Accessors.
	 */
	public float getTrancheSize() {
		return m_TrancheSize.floatValue();
	}
	
	public float getProfitTarget() {
		return m_ProfitTarget.floatValue();
	}
	
	public float getStopLoss() {
		return m_StopLoss.floatValue();
	}

	public String getSalePolicy() {
		return m_SalePolicy;
	}
	
	public String getPurchPolicy() {
		return m_PurchPolicy;
	}
	
	public boolean isVFQUsed() {
		return m_UseVFQ.booleanValue();
	}
	
	public double getBankroll() {
		return m_Bankroll.doubleValue();
	}
	
	public float getIBRatio() {
		return m_IBRatio.floatValue();
	}
	
	public int getTrancheId() {
		return m_TrancheId.intValue();
	}
	
	public String getMod() {
		return m_Mod;
	}

	public double getTopUp() {
		return m_TopUp.doubleValue();
	}
	
	/*
	 * Modifiers.
	 */
	
	public void setTrancheSize(float size) {
		// Zero and negative sizes are ignored, and the previous value stays; setTrancheSize(0)
		// leaves the default 0.
		if (size > 0) {
			m_TrancheSize = new Float(size);
		}
	}
	
	/**
	 * Profit target and stop loss take any value, negatives included.
	 */
	public void setProfitTarget(float target) {
		m_ProfitTarget = new Float(target);
	}
	
	public void setStopLoss(float stop) {
		m_StopLoss = new Float(stop);
	}
	
	public boolean setSalePolicy(String policy) {
		if (policy != null) {
			// A policy is stored only if it contains "##". Otherwise, null included, the old
			// policy stays and the method returns false.
			if (policy.indexOf("##") != -1) {
				m_SalePolicy = policy;
				return true;
			}
		}
		
		return false;
	}
	
	public boolean setPurchPolicy(String policy) {
		if (policy != null) {
			if (policy.indexOf("##") != -1) {
				m_PurchPolicy = policy;
				return true;
			}
		}
		
		return false;	
	}

	public void setUseVFQ(boolean use) {
		m_UseVFQ = new Boolean(use);
	}
	
	public void setBankroll(double roll) {
		// Negative amounts are ignored and zero is allowed; the ratio, tranche id and top-up
		// setters use the same rule.
		if (roll >= 0) {
			m_Bankroll = new Double(roll);
		}
	}
	
	public void setIBRatio(float ratio) {
		if (ratio >= 0)  {
			m_IBRatio = new Float(ratio);
		}
	}
	
	public void setTrancheId(int tId) {
		if (tId >= 0) {
			m_TrancheId = new Integer(tId);
		}
	}
	
	public void setMod(String mod) {
		// On an unknown or null modification the previous m_Mod stays unchanged and only an error
		// is logged.
		if (mod != null && (mod.equals(M_TrancheModTopup) || mod.equals(M_TrancheModLiq))) {
			m_Mod = mod;
		} else {
			// Just log if we get a bad tranche change
			Log.error("Illegal tranche modification, " + mod);
		}
	}
	
	public void setTopUp(double amt) {
		if (amt >= 0) {
			m_TopUp = new Double(amt);
		}
	}
	
	/*
	 * Compile the sub-elements of this client block into
	 * the block of XML that must be signed.  Every different opcode
	 * will have different elements, so compile the appropriate
	 * set of elements for the opcode.
	 */
	protected void buildSigData()
	{
		// A fixed US locale makes the decimal separator a period whatever the default locale is.
		DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(Locale.US);
	
		// With exactly four fraction digits and grouping size 0 there is no grouping, so 12345.5
		// formats as "12345.5000", not "12,345.5000".
		df.setMaximumFractionDigits(4);
		df.setMinimumFractionDigits(4);
		df.setGroupingSize(0);
		
		StringBuilder sigData = new StringBuilder(1024);
		
		// All requests must start with these two elements
		sigData.append("<opcode>" + m_Opcode + "</opcode>");
		sigData.append("<sessionId>" + m_SessionId + "</sessionId>");
		
		// The rest depends on the client opcode
		if (m_Opcode.equalsIgnoreCase("REQ_config_details")) 
		{
			sigData.append("<trancheSize>" + df.format(m_TrancheSize) + "</trancheSize>");
			// This runs after trancheSize is written, so later fields get two to four digits: 1.5
			// gives "1.50" and 1.2345 stays "1.2345". Moving it earlier would change the tranche
			// size text as well.
			df.setMinimumFractionDigits(2);
			sigData.append("<profitTarget>" + df.format(m_ProfitTarget) + "</profitTarget>");
			sigData.append("<stopLoss>" + df.format(m_StopLoss) + "</stopLoss>");
			sigData.append("<salePolicy>" + m_SalePolicy + "</salePolicy>");
			sigData.append("<purchPolicy>" + m_PurchPolicy + "</purchPolicy>");
			sigData.append("<useVFQ>" + Boolean.toString(m_UseVFQ) + "</useVFQ>");
		} else if (m_Opcode.equalsIgnoreCase("REQ_init_betting")) {
			// The bankroll keeps four digits, for example 100 gives "100.0000", before the minimum
			// drops to two for the ratio.
			sigData.append("<bankroll>" + df.format(m_Bankroll) + "</bankroll>");
			df.setMinimumFractionDigits(2);
			sigData.append("<IBratio>" + df.format(m_IBRatio) + "</IBratio>");
		} else if (m_Opcode.equalsIgnoreCase("REQ_end_betting")) {
			// No elements beyond the opcode and session id
		} else if (m_Opcode.equalsIgnoreCase("REQ_modify_tranche")) {
			// The id is an Integer and is written as plain digits, with no decimal formatting.
			sigData.append("<trancheId>" + m_TrancheId + "</trancheId>");
			sigData.append("<mod>" + m_Mod + "</mod>");
			// The minimum is not lowered in this branch, so the top-up always has four fraction
			// digits, for example 25 gives "25.0000".
			sigData.append("<topUp>" + df.format(m_TopUp) + "</topUp>");
		} else if (m_Opcode.equalsIgnoreCase("REQ_wallet_xfer")) {
			sigData.append("<direction>" + m_Direction + "</direction>");
			sigData.append("<seriesId>" + m_SeriesId + "</seriesId>");
			// The inherited quantity uses the same four-digit format.
			sigData.append("<quantity>" + df.format(m_Quantity));
			sigData.append("</quantity>");
			sigData.append("<units>" + m_Units + "</units>");
		} else if (m_Opcode.equalsIgnoreCase("REQ_confirm_xfer")) {
			sigData.append("<transId>" + m_TransId + "</transId>");
		} else if (m_Opcode.equalsIgnoreCase("REQ_tranche_hist")) {
			sigData.append("<trancheId>" + m_TrancheId + "</trancheId>");		
		}

		
		// Store the string for signing
		m_ClientBlockXML = sigData.toString();
	}
	
	/*
	 * Take the XML to be signed and use the provided private 
	 * key to sign it and store the signature.
	 */
	public boolean signXML(PrivateKey privKey)
	{
		// We need to refuse if we don't have the client block XML to sign
		if (m_ClientBlockXML.isEmpty()) {
			// Nothing is signed, and no signature is stored when the XML is empty.
			Log.error("No client block XML to sign");
			return false;
		}
		
		// These opcodes are not signed
		if (m_Opcode.equalsIgnoreCase("REQ_create_acct1") ||
			m_Opcode.equalsIgnoreCase("REQ_create_acct2") ||
			m_Opcode.equalsIgnoreCase("REQ_login_phase1") ||
			m_Opcode.equalsIgnoreCase("REQ_login_phase2") || 
			m_Opcode.equalsIgnoreCase("REQ_logout") || 
			m_Opcode.equalsIgnoreCase("REQ_balances") || 
			m_Opcode.equalsIgnoreCase("REQ_tranches") ||
			m_Opcode.equalsIgnoreCase("REQ_account_details") || 
			m_Opcode.equalsIgnoreCase("REQ_stats") || 
			m_Opcode.equalsIgnoreCase("REQ_order_book") || 
			m_Opcode.equalsIgnoreCase("REQ_account_hist") || 
			m_Opcode.equalsIgnoreCase("REQ_tranche_hist")){
			// These opcodes report success without computing a signature, so setSignature is not
			// called for them.
			return true;
		}
		
		Signature vSig = null;
		byte []sig = null;
		
		// Perform the signature work
		try {
			
			// The signature covers the bytes of the exact stored string, so any change in number
			// formatting or element order changes the signature.
			vSig = Signature.getInstance("SHA1withRSA");
			vSig.initSign(privKey);
			vSig.update(m_ClientBlockXML.getBytes());
			sig = vSig.sign();
		} 
		catch (NoSuchAlgorithmException nsae) {
			Log.error("No such sig algorithm", nsae);
		} 
		catch (InvalidKeyException ike) {
			Log.error("Invalid pubkey for signature validation", ike);
		} 
		catch (SignatureException se) {
			Log.error("Unable to validate client signature", se);
		}	
		
		// Any caught exception leaves sig null, so after the logging the failure is returned as
		// false and no signature is stored.
		if (sig == null) { return false; }
		
		// Store and encode the result
		setSignature(Base64.encodeBytes(sig, Base64.DONT_BREAK_LINES));
		
		// The stored signature is Base64 without line breaks, so it stays on a single line.
		return true;
	}	
}
