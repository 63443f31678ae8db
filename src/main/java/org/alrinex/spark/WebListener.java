package org.alrinex.spark;

import java.util.ArrayList;

/**
 * Keeps the site payment requests (WebMessages) that wait to be paid in the wallet, oldest
 * first. A request leaves the list once the PaymentPane has paid it.
 */
public final class WebListener {

	private ArrayList<WebMessage> m_WebMessages;

	public WebListener() {
		m_WebMessages = new ArrayList<WebMessage>();
	}

	public synchronized void addWebMessage(WebMessage msg) {
		if (msg != null)
			m_WebMessages.add(msg);
	}

	/** @return the oldest waiting request, or null when none waits */
	public synchronized WebMessage getNextWebMessage() {
		if (m_WebMessages.isEmpty())
			return null;
		return m_WebMessages.get(0);
	}

	public synchronized void removeWebMessage(WebMessage msg) {
		m_WebMessages.remove(msg);
	}
}
