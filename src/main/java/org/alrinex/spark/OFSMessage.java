/*
 * Carries an OFS request or reply as an IQ. Each setter stores one child element's text with null
 * turned into "", and getChildElementXML writes back only the non-empty fields, escaped, in a
 * fixed order inside a vsc_ofs element of the jabber:iq:vsc-ofs namespace. Every field starts as
 * "" and no setter stores null, so the isEmpty checks there cannot throw. Voucher publisher,
 * query, payment and purge details have setters only, so within this class they are read only when
 * the XML is written.
 */
package org.alrinex.spark;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * An IQ between the wallet and the OFS server (the voucher publisher's services).
 * Smack fills a reply through its bean properties (introspection provider), one per child element.
 */
public class OFSMessage extends IQ {

	public static final String M_ElementName = "vsc_ofs";
	public static final String M_Namespace = "jabber:iq:vsc-ofs";

	private String m_Opcode = "";
	private String m_Voucher_publisher = "";
	private String m_Query = "";
	private String m_Records = "";
	private String m_Payment = "";
	private String m_Receipt = "";
	private String m_PurgeDetails = "";
	private String m_Purged = "";
	private String m_Errcode = "";
	private String m_Errmsg = "";

	public String getOpcode() {
		return m_Opcode;
	}

	public void setOpcode(String val) {
		m_Opcode = (val == null) ? "" : val;
	}

	/**
	 * The underscore keeps this property name equal to the voucher_publisher element written
	 * below.
	 */
	public void setVoucher_publisher(String val) {
		m_Voucher_publisher = (val == null) ? "" : val;
	}

	public void setQuery(String val) {
		m_Query = (val == null) ? "" : val;
	}

	public String getRecords() {
		return m_Records;
	}

	public void setRecords(String val) {
		m_Records = (val == null) ? "" : val;
	}

	public void setPayment(String val) {
		m_Payment = (val == null) ? "" : val;
	}

	public String getReceipt() {
		return m_Receipt;
	}

	public void setReceipt(String val) {
		m_Receipt = (val == null) ? "" : val;
	}

	public void setPurgeDetails(String val) {
		m_PurgeDetails = (val == null) ? "" : val;
	}

	public String getPurged() {
		return m_Purged;
	}

	public void setPurged(String val) {
		m_Purged = (val == null) ? "" : val;
	}

	public String getErrcode() {
		return m_Errcode;
	}

	public void setErrcode(String val) {
		m_Errcode = (val == null) ? "" : val;
	}

	public String getErrmsg() {
		return m_Errmsg;
	}

	public void setErrmsg(String val) {
		m_Errmsg = (val == null) ? "" : val;
	}

	@Override
	public String getChildElementXML() {
		// 4096 is only the starting capacity; the builder grows past it for long records or
		// receipts.
		StringBuilder xml = new StringBuilder(4096);
		xml.append("<" + M_ElementName + " xmlns=\"" + M_Namespace + "\">");
		// An empty field writes no element at all, so a value of "" cannot be sent as an empty
		// opcode element.
		if (!m_Opcode.isEmpty()) {
			// Escaping turns markup characters into entities, so an opcode of a<b goes out as
			// a&lt;b and cannot end the element early.
			xml.append("<opcode>" + StringUtils.escapeForXML(m_Opcode) + "</opcode>");
		}
		if (!m_Voucher_publisher.isEmpty()) {
			xml.append("<voucher_publisher>" + StringUtils.escapeForXML(m_Voucher_publisher) + "</voucher_publisher>");
		}
		if (!m_Query.isEmpty()) {
			xml.append("<query>" + StringUtils.escapeForXML(m_Query) + "</query>");
		}
		if (!m_Records.isEmpty()) {
			xml.append("<records>" + StringUtils.escapeForXML(m_Records) + "</records>");
		}
		if (!m_Payment.isEmpty()) {
			xml.append("<payment>" + StringUtils.escapeForXML(m_Payment) + "</payment>");
		}
		if (!m_Receipt.isEmpty()) {
			xml.append("<receipt>" + StringUtils.escapeForXML(m_Receipt) + "</receipt>");
		}
		if (!m_PurgeDetails.isEmpty()) {
			xml.append("<purgeDetails>" + StringUtils.escapeForXML(m_PurgeDetails) + "</purgeDetails>");
		}
		if (!m_Purged.isEmpty()) {
			xml.append("<purged>" + StringUtils.escapeForXML(m_Purged) + "</purged>");
		}
		if (!m_Errcode.isEmpty()) {
			xml.append("<errcode>" + StringUtils.escapeForXML(m_Errcode) + "</errcode>");
		}
		if (!m_Errmsg.isEmpty()) {
			xml.append("<errmsg>" + StringUtils.escapeForXML(m_Errmsg) + "</errmsg>");
		}
		xml.append("</" + M_ElementName + ">");
		return xml.toString();
	}
}
