/*
 * Part of the stand-in for the OFS server: the answer of a stand-in service to one IQ.
 */
package org.alrinex.stub.ofs;

public class OfsReply {

	/** true to answer with an IQ of type error, false for type result */
	public boolean error;

	/** the whole vsc_ofs child element of the reply */
	public String childXml;

	public OfsReply(boolean error, String childXml) {
		this.error = error;
		this.childXml = childXml;
	}
}
