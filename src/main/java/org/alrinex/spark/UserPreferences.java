package org.alrinex.spark;

import java.util.Properties;

/**
 * The user's display preferences, read from the plug-in's settings.
 */
public final class UserPreferences {

	private String m_ValueCurrency;

	public UserPreferences(Properties settings) {
		m_ValueCurrency = settings.getProperty("value.currency", "USD");
	}

	/**
	 * @return the currency in which voucher values are estimated
	 */
	public String getValueCurrency() {
		return m_ValueCurrency;
	}
}
