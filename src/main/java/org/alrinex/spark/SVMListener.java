package org.alrinex.spark;

import java.util.Hashtable;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;

/**
 * Base of the SVM game listeners. It receives the SVM broadcast Messages and the replies to
 * asynchronous requests, through one filter on the OFS connection rebuilt from the pending
 * packet IDs.
 */
public abstract class SVMListener implements PacketListener {

	protected WalletClient m_Plugin;
	private Hashtable<String, PacketIDFilter> m_FilterMap;

	public SVMListener(WalletClient plugin) {
		m_Plugin = plugin;
		m_FilterMap = new Hashtable<String, PacketIDFilter>();
	}

	/**
	 * Wait for the reply with this ID. Empty or duplicate IDs are ignored.
	 */
	public synchronized void addFilter(String ID, PacketIDFilter filter) {
		if (ID == null || ID.isEmpty() || filter == null || m_FilterMap.containsKey(ID)) {
			return;
		}
		m_FilterMap.put(ID, filter);
		resetConnFilter();
	}

	/**
	 * Stop waiting for the reply with this ID. Unknown IDs are ignored.
	 */
	public synchronized void removeFilter(String ID) {
		if (ID == null || ID.isEmpty() || !m_FilterMap.containsKey(ID)) {
			return;
		}
		m_FilterMap.remove(ID);
		resetConnFilter();
	}

	/**
	 * Register this listener once, with the SVM message filter or any pending ID filter.
	 */
	private synchronized void resetConnFilter() {
		OrFilter of = new OrFilter();
		PacketFilter msgFilter = m_Plugin.getSVMMsgFilter();
		if (msgFilter != null) {
			of.addFilter(msgFilter);
		}
		for (PacketIDFilter filt : m_FilterMap.values()) {
			of.addFilter(filt);
		}

		XMPPConnection conn = m_Plugin.getOFSConnection();
		conn.removePacketListener(this);
		if (msgFilter != null || !m_FilterMap.isEmpty()) {
			conn.addPacketListener(this, of);
		}
	}
}
