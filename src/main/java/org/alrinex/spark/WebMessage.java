package org.alrinex.spark;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A payment request from a site, to be paid in the wallet's PaymentPane: the amount, the payee's
 * VS number, the issuer and the display currency, plus order records. The order records named
 * as baggage fields are handed back to the requester once the payment is made.
 */
public final class WebMessage {

	private double m_Amount;
	private String m_VSnumber;
	private String m_Issuer;
	private String m_Currency;
	private ArrayList<String> m_BaggageFields;
	private HashMap<String, String> m_OrderRecords;
	private boolean m_Decoded;

	public WebMessage() {
		m_VSnumber = "";
		m_Issuer = "";
		m_Currency = "";
		m_BaggageFields = new ArrayList<String>();
		m_OrderRecords = new HashMap<String, String>();
	}

	public void setAmount(double amount) { m_Amount = amount; }

	public double getAmount() { return m_Amount; }

	public void setVSnumber(String vsNum) { m_VSnumber = vsNum; }

	public String getVSnumber() { return m_VSnumber; }

	public void setIssuer(String issuer) { m_Issuer = issuer; }

	public String getIssuer() { return m_Issuer; }

	public void setCurrency(String currency) { m_Currency = currency; }

	public String getCurrency() { return m_Currency; }

	/** Set the baggage field names, given as one comma-separated list. */
	public void setBaggageFields(String fields) {
		m_BaggageFields.clear();
		for (String field : fields.split(",")) {
			if (!field.trim().isEmpty())
				m_BaggageFields.add(field.trim());
		}
	}

	public boolean isBaggageField(String field) {
		return m_BaggageFields.contains(field);
	}

	public void addOrderRecord(String name, String value) {
		m_OrderRecords.put(name, value);
	}

	/** @return the order record's value, or null when there is none by that name */
	public String getOrderRecord(String name) {
		return m_OrderRecords.get(name);
	}

	public void setDecoded(boolean decoded) { m_Decoded = decoded; }

	public boolean isDecoded() { return m_Decoded; }
}
