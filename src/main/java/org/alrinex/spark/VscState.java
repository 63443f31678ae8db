package org.alrinex.spark;

import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.packet.Packet;

/**
 * Session state shared by the listeners: the packet ID counter and the time of the last
 * exchange with the OFS server.
 */
public final class VscState {

	private AtomicInteger m_NextOFSid = new AtomicInteger(1);
	private volatile long m_LastActivity;

	/**
	 * @return a number not returned before in this session
	 */
	public int getNextOFSid() {
		return m_NextOFSid.getAndIncrement();
	}

	public void setLastActivity(Packet packet) {
		if (packet != null) {
			m_LastActivity = System.currentTimeMillis();
		}
	}
}
