/*
 * Builds the XML text a client signs for one exchange request, and holds the resulting signature.
 * Callers set the opcode and whichever fields that opcode uses. buildSigData then writes the
 * opcode-specific XML into m_ClientBlockXML, and signXML signs that text with the user's private
 * key. getClientBlockXML and getSignature return both afterwards. Until buildSigData has run, the
 * XML stays empty and signXML refuses to sign.
 */
package org.alrinex.spark;

import java.security.PrivateKey;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.jivesoftware.spark.util.log.Log;

/**
 * Encapsulates a client message block to the SVX exchange server.
 */
public final class SVXClientBlock {

	private String m_Opcode;
	private int m_OfferId;
	private String m_Asset;
	private double m_Quantity;
	private String m_PayAsset;
	private double m_Price;
	private String m_VSnumber;
	private String m_ClientBlockXML;
	private String m_Signature;

	/**
	 * Strings start empty rather than null, and the setters ignore null, so buildSigData can call
	 * m_Opcode.equals and append every field without null checks.
	 */
	public SVXClientBlock() {
		m_Opcode = "";
		m_Asset = "";
		m_PayAsset = "";
		m_VSnumber = "";
		m_ClientBlockXML = "";
		m_Signature = "";
	}

	/*
	 * Accessors.
	 */
	public String getOpcode() {
		return m_Opcode;
	}

	public String getClientBlockXML() {
		return m_ClientBlockXML;
	}

	public String getSignature() {
		return m_Signature;
	}

	/*
	 * Modifiers.
	 */
	public void setOpcode(String opcode) {
		if (opcode != null) {
			m_Opcode = opcode;
		}
	}

	public void setOfferId(int id) {
		m_OfferId = id;
	}

	public void setAsset(String asset) {
		if (asset != null) {
			m_Asset = asset;
		}
	}

	public void setQuantity(double qty) {
		m_Quantity = qty;
	}

	public void setPayAsset(String asset) {
		if (asset != null) {
			m_PayAsset = asset;
		}
	}

	public void setPrice(double price) {
		m_Price = price;
	}

	public void setVSnumber(String vs) {
		if (vs != null) {
			m_VSnumber = vs;
		}
	}

	/*
	 * Compile the sub-elements of this client block into the block of XML
	 * that must be signed, according to the opcode.
	 */
	protected void buildSigData() {
		// Locale.US fixes the decimal point as '.' whatever the default locale. With 4 to 8
		// fraction digits and grouping size 0, 1234.5 formats as 1234.5000 with no thousands
		// separator, so the signed text is the same on every machine.
		DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.US);
		df.setMaximumFractionDigits(8);
		df.setMinimumFractionDigits(4);
		df.setGroupingSize(0);

		StringBuilder sigData = new StringBuilder(512);
		sigData.append("<opcode>" + m_Opcode + "</opcode>");
		// An opcode that matches no branch, including the empty default, yields only the opcode
		// element.
		if (m_Opcode.equals("REQ_purchase_terms") || m_Opcode.equals("REQ_sale_terms")) {
			sigData.append("<asset>" + m_Asset + "</asset>");
			sigData.append("<quantity>" + df.format(m_Quantity) + "</quantity>");
		} else if (m_Opcode.equals("REQ_enter_offer")) {
			sigData.append("<asset>" + m_Asset + "</asset>");
			sigData.append("<quantity>" + df.format(m_Quantity) + "</quantity>");
			sigData.append("<payAsset>" + m_PayAsset + "</payAsset>");
			sigData.append("<price>" + df.format(m_Price) + "</price>");
		} else if (m_Opcode.equals("REQ_get_offers")) {
			sigData.append("<asset>" + m_Asset + "</asset>");
		} else if (m_Opcode.equals("REQ_fund_offer") || m_Opcode.equals("REQ_accept_offer")) {
			sigData.append("<offerId>" + m_OfferId + "</offerId>");
		} else if (m_Opcode.equals("REQ_sell_voucher") || m_Opcode.equals("REQ_offer_pickup")
				|| m_Opcode.equals("REQ_cancel_offer") || m_Opcode.equals("REQ_fund_accept")) {
			// these pay out to the user's wallet
			sigData.append("<offerId>" + m_OfferId + "</offerId>");
			sigData.append("<vsNumber>" + m_VSnumber + "</vsNumber>");
		}
		m_ClientBlockXML = sigData.toString();
	}

	/*
	 * Sign the client block XML with the user's private key.
	 */
	public boolean signXML(PrivateKey privKey) {
		// Returns false without signing when there is no XML yet. A null from EncodingUtils.sign
		// is also reported as false and leaves any earlier signature in place.
		if (m_ClientBlockXML.isEmpty()) {
			Log.error("No client block XML to sign");
			return false;
		}
		String sig = EncodingUtils.sign(m_ClientBlockXML, privKey);
		if (sig == null) {
			return false;
		}
		m_Signature = sig;
		return true;
	}
}
