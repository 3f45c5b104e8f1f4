/*
 * Writable view of the settings: each setter assigns one protected field of
 * TerminalSettingsImmutable, without checks. Terminal keeps this same object and hands it out as
 * TerminalSettingsImmutable. So a setter called after the Terminal is built changes what
 * getSettings reports.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.ConnectionMode;

/**
 * Settings for creating a Terminal. The Saferpay values stay null unless the Saferpay service is
 * used.
 */
public class TerminalSettings extends TerminalSettingsImmutable {

	public void setConnectionIPString(String connectionIPString) {
		this.connectionIPString = connectionIPString;
	}

	public void setLogDir(String logDir) {
		this.logDir = logDir;
	}

	public void setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
	}

	public void setConnectionMode(ConnectionMode connectionMode) {
		this.connectionMode = connectionMode;
	}

	public void setIntegratorId(String integratorId) {
		this.integratorId = integratorId;
	}

	/**
	 * Stored as given; zero or a negative value is not rejected here.
	 */
	public void setCardInsertionTimeout(int cardInsertionTimeout) {
		this.cardInsertionTimeout = cardInsertionTimeout;
	}

	public void setCardRemovalTimeout(int cardRemovalTimeout) {
		this.cardRemovalTimeout = cardRemovalTimeout;
	}

	public void setDcc(boolean dcc) {
		this.dcc = dcc;
	}

	/**
	 * The three Saferpay setters are independent, and none of them checks that the others were
	 * set.
	 */
	public void setSaferpayTerminalId(String saferpayTerminalId) {
		this.saferpayTerminalId = saferpayTerminalId;
	}

	public void setSaferpayCredentials(String saferpayCredentials) {
		this.saferpayCredentials = saferpayCredentials;
	}

	public void setSaferpayCustomerId(String saferpayCustomerId) {
		this.saferpayCustomerId = saferpayCustomerId;
	}
}
