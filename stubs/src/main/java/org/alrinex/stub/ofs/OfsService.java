/*
 * Part of the stand-in for the OFS server (the XMPP server that relays the plug-in's requests to
 * SVM, SVX and the voucher publisher): one stand-in service answers the IQs of one namespace.
 */
package org.alrinex.stub.ofs;

import org.dom4j.Element;

public interface OfsService {

	/**
	 * @return the namespace of the vsc_ofs child element this service answers
	 */
	String namespace();

	/**
	 * Answer one request.
	 *
	 * @param fromJid the full JID of the sender
	 * @param vscOfs the request's vsc_ofs child element
	 * @return the reply
	 */
	OfsReply handle(String fromJid, Element vscOfs);
}
