/*
 * Holds one reply from the SVX exchange. parseBlock fills the fields from the svxBlock XML, getXML
 * rebuilds the signed body from those fields, and sigVerify checks the server's signature against
 * that rebuilt text, so parseBlock must run before either. The opcode decides which fields are
 * read and rebuilt: REP_config uses the escrow and the asset list, REP_offers and REP_offer_status
 * use the offer list, and any other opcode uses the single-offer terms. The error flag, fixed at
 * construction, makes parseBlock demand errcode and errmsg and stop before the signature, and
 * makes getXML write only that error body.
 */
package org.alrinex.spark;

import java.security.PublicKey;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.dom4j.Element;
import org.jivesoftware.spark.util.log.Log;

/**
 * A reply block from the SVX exchange server.
 */
public final class SVXBlock {

	private boolean m_IsError;
	private String m_Opcode;
	private int m_ErrCode;
	private String m_ErrMsg;
	private String m_Signature;
	// the assets the exchange trades (REP_config)
	private ArrayList<String> m_Assets;
	// where payments to the exchange go (REP_config)
	private String m_EscrowVs;
	// terms and offer details
	private int m_OfferId;
	private String m_Asset;
	private double m_Quantity;
	private String m_PayAsset;
	private double m_Price;
	private String m_Status;
	// offer lists (REP_offers, REP_offer_status)
	private ArrayList<Offer> m_Offers;

	/** One offer on the exchange. */
	public static final class Offer {
		/**
		 * parseBlock assigns these fields directly, so an absent asset, payAsset or status element
		 * leaves null here.
		 */
		public int m_OfferId;
		public String m_Asset;
		public double m_Quantity;
		public String m_PayAsset;
		public double m_Price;
		public String m_Status;
	}

	/**
	 * SVXBlock constructor.
	 *
	 * @param isErr flag that this is an error block
	 */
	public SVXBlock(boolean isErr) {
		// Top-level strings start as "" and both lists start empty, so getXML never writes null
		// for them.
		m_IsError = isErr;
		m_Opcode = "";
		m_ErrMsg = "";
		m_Signature = "";
		m_Asset = "";
		m_PayAsset = "";
		m_EscrowVs = "";
		m_Status = "";
		m_Assets = new ArrayList<String>();
		m_Offers = new ArrayList<Offer>();
	}

	/*
	 * Accessors.
	 */
	public boolean isError() {
		return m_IsError;
	}

	public String getOpcode() {
		return m_Opcode;
	}

	public int getErrCode() {
		return m_ErrCode;
	}

	public String getErrMsg() {
		return m_ErrMsg;
	}

	/**
	 * Returns the live list, so a caller's changes alter what getXML rebuilds and therefore what
	 * the signature is checked against.
	 */
	public ArrayList<String> getAssets() {
		return m_Assets;
	}

	public int getOfferId() {
		return m_OfferId;
	}

	public String getAsset() {
		return m_Asset;
	}

	public double getQuantity() {
		return m_Quantity;
	}

	public String getPayAsset() {
		return m_PayAsset;
	}

	public double getPrice() {
		return m_Price;
	}

	public String getEscrowVs() {
		return m_EscrowVs;
	}

	public String getStatus() {
		return m_Status;
	}

	public ArrayList<Offer> getOffers() {
		return m_Offers;
	}

	/*
	 * Modifiers.
	 */
	public void setOpcode(String opcode) {
		if (opcode != null) {
			m_Opcode = opcode;
		}
	}

	public void setErrCode(int code) {
		m_ErrCode = code;
	}

	public void setErrMsg(String msg) {
		if (msg != null) {
			m_ErrMsg = msg;
		}
	}

	public void setSignature(String sig) {
		if (sig != null) {
			m_Signature = sig;
		}
	}

	public void addAsset(String asset) {
		if (asset != null) {
			m_Assets.add(asset);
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

	public void setEscrowVs(String vs) {
		if (vs != null) {
			m_EscrowVs = vs;
		}
	}

	public void setStatus(String status) {
		if (status != null) {
			m_Status = status;
		}
	}

	public void addOffer(Offer offer) {
		if (offer != null) {
			m_Offers.add(offer);
		}
	}

	/**
	 * Parse an SVX block.
	 *
	 * @param svxBlock "<svxBlock>...</svxBlock>" text
	 * @return true for success, false otherwise
	 */
	public boolean parseBlock(String svxBlock) {
		// The prefix test is exact, so leading whitespace or an XML declaration before <svxBlock>
		// is rejected here.
		if (svxBlock == null || !svxBlock.startsWith("<svxBlock>")) {
			Log.error("Missing or improper SVX block, cannot parse");
			return false;
		}
		Element savElt = EncodingUtils.buildElement(svxBlock);
		if (savElt == null) {
			Log.error("<svxBlock/> parse failure");
			return false;
		}
		Element opElt = savElt.element("opcode");
		if (opElt == null) {
			Log.error("Missing svxBlock opcode");
			return false;
		}
		String opcode = opElt.getTextTrim();
		setOpcode(opcode);
		// Number errors, and missing elements from the offer loop, end the parse with false;
		// fields already set stay set.
		try {
			Element eCodeElt = savElt.element("errcode");
			if (eCodeElt != null) {
				// Parsed for every reply when present, so a non-numeric errcode fails even a
				// normal block.
				setErrCode(Integer.parseInt(eCodeElt.getTextTrim()));
			} else if (m_IsError) {
				Log.error("Missing errcode for error " + opcode);
				return false;
			}
			Element eMsgElt = savElt.element("errmsg");
			if (eMsgElt != null) {
				setErrMsg(eMsgElt.getTextTrim());
			} else if (m_IsError) {
				Log.error("Missing errmsg for error " + opcode);
				return false;
			}
			// Error blocks stop here without a signature, so sigVerify on them checks an empty
			// signature and returns false.
			if (m_IsError) {
				return true;
			}
			Element sigElt = savElt.element("signature");
			if (sigElt == null) {
				Log.error("Missing signature for " + opcode);
				return false;
			}
			setSignature(sigElt.getTextTrim());

			if (opcode.equalsIgnoreCase("REP_config")) {
				// elementTextTrim gives null when escrowVs is absent, and setEscrowVs ignores
				// null, leaving "".
				setEscrowVs(savElt.elementTextTrim("escrowVs"));
				// Assets are kept in document order, which getXML repeats; the signed text depends
				// on that order.
				for (Iterator it = savElt.elementIterator("asset"); it.hasNext(); ) {
					addAsset(((Element) it.next()).getTextTrim());
				}
			} else if (opcode.equalsIgnoreCase("REP_offers")
					|| opcode.equalsIgnoreCase("REP_offer_status")) {
				for (Iterator it = savElt.elementIterator("offer"); it.hasNext(); ) {
					Element offElt = (Element) it.next();
					Offer offer = new Offer();
					// A missing id attribute makes parseInt see null and throw
					// NumberFormatException.
					offer.m_OfferId = Integer.parseInt(offElt.attributeValue("id"));
					offer.m_Asset = offElt.elementTextTrim("asset");
					// Double.parseDouble(null) throws NullPointerException, so a missing quantity
					// or price lands in the second catch.
					offer.m_Quantity = Double.parseDouble(offElt.elementTextTrim("quantity"));
					offer.m_PayAsset = offElt.elementTextTrim("payAsset");
					offer.m_Price = Double.parseDouble(offElt.elementTextTrim("price"));
					offer.m_Status = offElt.elementTextTrim("status");
					addOffer(offer);
				}
			} else {
				// every other reply carries some of the terms/offer elements
				Element elt = savElt.element("offerId");
				// Each numeric term is optional; an absent one keeps 0, which getXML still writes.
				if (elt != null) {
					setOfferId(Integer.parseInt(elt.getTextTrim()));
				}
				setAsset(savElt.elementTextTrim("asset"));
				elt = savElt.element("quantity");
				if (elt != null) {
					setQuantity(Double.parseDouble(elt.getTextTrim()));
				}
				setPayAsset(savElt.elementTextTrim("payAsset"));
				elt = savElt.element("price");
				if (elt != null) {
					setPrice(Double.parseDouble(elt.getTextTrim()));
				}
				setStatus(savElt.elementTextTrim("status"));
			}
		}
		catch (NumberFormatException nfe) {
			Log.error("Bad number in SVX reply " + opcode, nfe);
			return false;
		}
		catch (NullPointerException npe) {
			Log.error("Missing offer element in SVX reply " + opcode, npe);
			return false;
		}
		return true;
	}

	/**
	 * This is the SVXBlock body, as signed by the server.
	 *
	 * @return body XML between the svxBlock tags, without the signature
	 */
	public String getXML() {
		StringBuilder xml = new StringBuilder(1024);
		xml.append("<opcode>" + m_Opcode + "</opcode>");
		if (m_IsError) {
			xml.append("<errcode>" + m_ErrCode + "</errcode>");
			xml.append("<errmsg>" + m_ErrMsg + "</errmsg>");
			return xml.toString();
		}
		// The US locale fixes the decimal point, and a grouping size of 0 leaves out separators,
		// so 1234.5 is written 1234.5000.
		DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.US);
		df.setMaximumFractionDigits(8);
		// Writes between 4 and 8 fraction digits: 2.5 becomes 2.5000 and 0.123456789 rounds to
		// 0.12345679. The server's signed text must match this form exactly.
		df.setMinimumFractionDigits(4);
		df.setGroupingSize(0);
		if (m_Opcode.equals("REP_config")) {
			xml.append("<escrowVs>" + m_EscrowVs + "</escrowVs>");
			for (String asset : m_Assets) {
				xml.append("<asset>" + asset + "</asset>");
			}
		} else if (m_Opcode.equals("REP_offers") || m_Opcode.equals("REP_offer_status")) {
			for (Offer offer : m_Offers) {
				// Offers are written in list order with the id as an attribute, mirroring how
				// parseBlock read them.
				xml.append("<offer id=\"" + offer.m_OfferId + "\">");
				xml.append("<asset>" + offer.m_Asset + "</asset>");
				xml.append("<quantity>" + df.format(offer.m_Quantity) + "</quantity>");
				xml.append("<payAsset>" + offer.m_PayAsset + "</payAsset>");
				xml.append("<price>" + df.format(offer.m_Price) + "</price>");
				xml.append("<status>" + offer.m_Status + "</status>");
				xml.append("</offer>");
			}
		} else {
			// Writes all six terms even when the reply lacked some, using 0 or "" for the missing
			// ones.
			xml.append("<offerId>" + m_OfferId + "</offerId>");
			xml.append("<asset>" + m_Asset + "</asset>");
			xml.append("<quantity>" + df.format(m_Quantity) + "</quantity>");
			xml.append("<payAsset>" + m_PayAsset + "</payAsset>");
			xml.append("<price>" + df.format(m_Price) + "</price>");
			xml.append("<status>" + m_Status + "</status>");
		}
		return xml.toString();
	}

	/**
	 * Verify the server's signature over the body that getXML() rebuilds.
	 *
	 * @param key the SVX public key
	 * @return true if the signature matches
	 */
	public boolean sigVerify(PublicKey key) {
		// EncodingUtils.verify returns false for an empty signature, as on a fresh block.
		return EncodingUtils.verify(getXML(), m_Signature, key);
	}
}
