/*
 * Holds one tranche's figures in public fields, each with a getter and a setter that read or write
 * it unchanged. Nothing here checks ranges or derives a value, so writing a field directly and
 * calling its setter have the same effect.
 */
package org.alrinex.spark;

/**
 * One tranche of an ABC account. ABCBlock.Tranche is the form a reply is parsed into.
 */
public class ABCTranche {
	public int m_TrancheId;
	public double m_BTC;
	public double m_IB;
	public double m_StartBTC;
	public double m_Additions;
	public boolean m_Active;
	/**
	 * byte fields hold -128 to 127 only, matching the Byte.parseByte limits in parseBlock.
	 */
	public byte m_Iteration;
	public double m_BetIncrement;
	public byte m_Losses;
	/**
	 * Stays 0 when the reply's openOrder element was empty.
	 */
	public int m_OpenOrder;
	public boolean m_Bonus;

	public int getTrancheId() {
		return m_TrancheId;
	}

	/**
	 * Reads m_BTC. Several accessor names differ from their fields, so match them by body, not by
	 * name.
	 */
	public double getBTCChipBalance() {
		return m_BTC;
	}

	public double getIBBalance() {
		return m_IB;
	}

	public double getBTCStart() {
		return m_StartBTC;
	}

	public double getBTCAdditions() {
		return m_Additions;
	}

	public boolean isActive() {
		return m_Active;
	}

	public byte getIteration() {
		return m_Iteration;
	}

	public double getBetIncrement() {
		return m_BetIncrement;
	}

	public byte getLossCount() {
		return m_Losses;
	}

	/**
	 * Reads m_OpenOrder, and isSubsidized below reads m_Bonus.
	 */
	public int getOrderId() {
		return m_OpenOrder;
	}

	public boolean isSubsidized() {
		return m_Bonus;
	}

	public void setTrancheId(int tId) {
		m_TrancheId = tId;
	}

	public void setBTCChipBalance(double btc) {
		m_BTC = btc;
	}

	public void setIBBalance(double ib) {
		m_IB = ib;
	}

	public void setBTCStart(double btc) {
		m_StartBTC = btc;
	}

	public void setBTCAdditions(double adds) {
		m_Additions = adds;
	}

	public void setActive(boolean active) {
		m_Active = active;
	}

	/**
	 * Takes a byte, so a caller that casts the int 200 stores -56; no check here rejects it.
	 */
	public void setIteration(byte iter) {
		m_Iteration = iter;
	}

	public void setBetIncrement(double inc) {
		m_BetIncrement = inc;
	}

	public void setLossCount(byte losses) {
		m_Losses = losses;
	}

	public void setOrderId(int oId) {
		m_OpenOrder = oId;
	}

	public void setSubsidized(boolean bonus) {
		m_Bonus = bonus;
	}
}
