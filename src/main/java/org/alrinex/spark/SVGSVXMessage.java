/*
 * Holds an SVX broadcast notice's opcode, level and text. toXML always emits all three elements in
 * that order, empty ones included.
 */
package org.alrinex.spark;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * An OFS broadcast notice for the SVX exchange.
 * Smack fills it through its bean properties (introspection provider).
 */
public class SVGSVXMessage implements PacketExtension {

	public static final String M_ElementName = "vsc_ofs";
	/**
	 * The element name is the same as the SVM notice's, so only this namespace separates the two.
	 */
	public static final String M_Namespace = "jabber:message:silent-vault#vsc-ofs";

	private String m_Opcode = "";
	private String m_Level = "";
	private String m_Text = "";

	public String getOpcode() {
		return m_Opcode;
	}

	public void setOpcode(String opcode) {
		m_Opcode = (opcode == null) ? "" : opcode;
	}

	public String getLevel() {
		return m_Level;
	}

	public void setLevel(String level) {
		m_Level = (level == null) ? "" : level;
	}

	public String getText() {
		return m_Text;
	}

	public void setText(String text) {
		m_Text = (text == null) ? "" : text;
	}

	public String getElementName() {
		return M_ElementName;
	}

	public String getNamespace() {
		return M_Namespace;
	}

	public String toXML() {
		// Each value is escaped. Because the setters store "" for null, an unset level is written
		// as <level></level>.
		return "<" + M_ElementName + " xmlns=\"" + M_Namespace + "\"><opcode>" + StringUtils.escapeForXML(m_Opcode)
				+ "</opcode><level>" + StringUtils.escapeForXML(m_Level) + "</level><text>"
				+ StringUtils.escapeForXML(m_Text) + "</text></" + M_ElementName + ">";
	}
}
