/*
 * Has the same shape as the SVM IQ but serves the SVX exchange. A request sets opcode, SVXId and
 * msgBlob, and a reply is read through repBlob, errMsg and errCode. getChildElementXML emits only
 * non-empty strings, escaped, plus errCode when it is not 0.
 */
package org.alrinex.spark;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * An IQ carrying an encrypted block to the SVX exchange (through OFS) and its reply.
 * Smack fills a reply through its bean properties (introspection provider), one per child element.
 */
public class SVGSVXIQ extends IQ {

	public static final String M_ElementName = "vsc_ofs";
	/**
	 * Shares the vsc_ofs element name with the OFS and SVM packets; the silent-vault namespace is
	 * what distinguishes it.
	 */
	public static final String M_Namespace = "jabber:iq:silent-vault#vsc-ofs";

	private String m_Opcode = "";
	private String m_SVXId = "";
	private String m_MsgBlob = "";
	private String m_RepBlob = "";
	private String m_ErrMsg = "";
	/**
	 * Zero doubles as no error, so the errCode element is left out for it.
	 */
	private int m_ErrCode;

	public String getOpcode() {
		return m_Opcode;
	}

	public void setOpcode(String val) {
		m_Opcode = (val == null) ? "" : val;
	}

	public String getSVXId() {
		return m_SVXId;
	}

	public void setSVXId(String val) {
		m_SVXId = (val == null) ? "" : val;
	}

	/**
	 * There is no getter, so the blob is read only when the XML is built.
	 */
	public void setMsgBlob(String val) {
		m_MsgBlob = (val == null) ? "" : val;
	}

	public String getRepBlob() {
		return m_RepBlob;
	}

	public void setRepBlob(String val) {
		m_RepBlob = (val == null) ? "" : val;
	}

	public String getErrMsg() {
		return m_ErrMsg;
	}

	public void setErrMsg(String val) {
		m_ErrMsg = (val == null) ? "" : val;
	}

	public int getErrCode() {
		return m_ErrCode;
	}

	public void setErrCode(int code) {
		m_ErrCode = code;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder xml = new StringBuilder(4096);
		xml.append("<" + M_ElementName + " xmlns=\"" + M_Namespace + "\">");
		if (!m_Opcode.isEmpty()) {
			xml.append("<opcode>" + StringUtils.escapeForXML(m_Opcode) + "</opcode>");
		}
		if (!m_SVXId.isEmpty()) {
			xml.append("<SVXId>" + StringUtils.escapeForXML(m_SVXId) + "</SVXId>");
		}
		if (!m_MsgBlob.isEmpty()) {
			xml.append("<msgBlob>" + StringUtils.escapeForXML(m_MsgBlob) + "</msgBlob>");
		}
		if (!m_RepBlob.isEmpty()) {
			xml.append("<repBlob>" + StringUtils.escapeForXML(m_RepBlob) + "</repBlob>");
		}
		if (!m_ErrMsg.isEmpty()) {
			xml.append("<errMsg>" + StringUtils.escapeForXML(m_ErrMsg) + "</errMsg>");
		}
		if (m_ErrCode != 0) {
			// Digits need no escaping; a code of 42 is written as <errCode>42</errCode>.
			xml.append("<errCode>" + m_ErrCode + "</errCode>");
		}
		xml.append("</" + M_ElementName + ">");
		return xml.toString();
	}
}
