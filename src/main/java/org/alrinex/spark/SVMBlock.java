package org.alrinex.spark;

import java.security.PublicKey;

/**
 * A reply block from an SVM server. Subclasses add the fields of their own game; this class
 * holds what every reply has and writes the body of an error block.
 */
public class SVMBlock {

	protected boolean m_IsError;
	protected String m_Opcode;
	protected int m_ErrCode;
	protected String m_ErrMsg;
	protected String m_Challenge;
	protected String m_PluginClass;
	protected String m_PluginVersion;
	protected String m_SessionId;
	protected int m_TransId;
	protected String m_WalletId;
	protected double m_NewBal;
	protected String m_Signature;

	/** Default constructor: an ordinary reply block. */
	public SVMBlock() {
		this(false);
	}

	/**
	 * @param isErr flag that this is an error block
	 */
	public SVMBlock(boolean isErr) {
		m_IsError = isErr;
		m_Opcode = "";
		m_ErrMsg = "";
		m_Challenge = "";
		m_PluginClass = "";
		m_PluginVersion = "";
		m_SessionId = "";
		m_WalletId = "";
		m_Signature = "";
	}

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

	public String getChallenge() {
		return m_Challenge;
	}

	public String getSessionId() {
		return m_SessionId;
	}

	public int getTransId() {
		return m_TransId;
	}

	public String getWalletId() {
		return m_WalletId;
	}

	public double getNewBal() {
		return m_NewBal;
	}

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

	public void setChallenge(String chal) {
		if (chal != null) {
			m_Challenge = chal;
		}
	}

	public void setPluginClass(String pClass) {
		if (pClass != null) {
			m_PluginClass = pClass;
		}
	}

	public void setPluginVersion(String pVers) {
		if (pVers != null) {
			m_PluginVersion = pVers;
		}
	}

	public void setSessionId(String sessId) {
		if (sessId != null) {
			m_SessionId = sessId;
		}
	}

	public void setTransId(int tId) {
		m_TransId = tId;
	}

	public void setWalletId(String wId) {
		if (wId != null) {
			m_WalletId = wId;
		}
	}

	public void setNewBal(double bal) {
		m_NewBal = bal;
	}

	public void setSignature(String sig) {
		if (sig != null) {
			m_Signature = sig;
		}
	}

	/**
	 * The block body, as signed by the server. The base class writes an error block.
	 *
	 * @return body XML
	 */
	public String getXML() {
		StringBuilder xml = new StringBuilder(256);
		xml.append("<opcode>" + m_Opcode + "</opcode>");
		xml.append("<errcode>" + m_ErrCode + "</errcode>");
		xml.append("<errmsg>" + m_ErrMsg + "</errmsg>");
		return xml.toString();
	}

	/**
	 * Verify the server's signature over the body that getXML() rebuilds.
	 *
	 * @param key the server's public key
	 * @return true if the signature matches
	 */
	public boolean sigVerify(PublicKey key) {
		return EncodingUtils.verify(getXML(), m_Signature, key);
	}
}
