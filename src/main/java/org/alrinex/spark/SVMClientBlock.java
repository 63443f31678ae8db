package org.alrinex.spark;

/**
 * A request block to an SVM server. Subclasses build the XML that is signed for each opcode.
 */
public abstract class SVMClientBlock {

	protected String m_Opcode;
	protected String m_SessionId;
	protected String m_Direction;
	protected String m_SeriesId;
	protected double m_Quantity;
	protected String m_Units;
	protected int m_TransId;
	protected String m_ClientBlockXML;
	private String m_Signature;

	public SVMClientBlock() {
		m_Opcode = "";
		m_SessionId = "";
		m_Direction = "";
		m_SeriesId = "";
		m_Units = "";
		m_ClientBlockXML = "";
		m_Signature = "";
	}

	public String getOpcode() {
		return m_Opcode;
	}

	public String getClientBlockXML() {
		return m_ClientBlockXML;
	}

	/**
	 * @return the Base64 signature, "" when the block is not signed
	 */
	public String getSignature() {
		return m_Signature;
	}

	public void setOpcode(String opcode) {
		if (opcode != null) {
			m_Opcode = opcode;
		}
	}

	public void setSessionId(String sessId) {
		if (sessId != null) {
			m_SessionId = sessId;
		}
	}

	public void setDirection(String dir) {
		if (dir != null) {
			m_Direction = dir;
		}
	}

	public void setSeriesId(String series) {
		if (series != null) {
			m_SeriesId = series;
		}
	}

	public void setQuantity(double qty) {
		m_Quantity = qty;
	}

	public void setUnits(String units) {
		if (units != null) {
			m_Units = units;
		}
	}

	public void setTransId(int tId) {
		m_TransId = tId;
	}

	public void setSignature(String sig) {
		if (sig != null) {
			m_Signature = sig;
		}
	}

	/** Compile the XML to be signed into m_ClientBlockXML. */
	protected abstract void buildSigData();
}
