package com.velneria.timapi;

import com.velneria.timapi.constants.ConnectionMode;

/**
 * The settings a terminal was created with, for reading. TerminalSettings sets them.
 */
public class TerminalSettingsImmutable {

	protected String connectionIPString;
	protected String logDir;
	protected boolean autoCommit;
	protected ConnectionMode connectionMode;
	protected String integratorId;
	protected int cardInsertionTimeout;
	protected int cardRemovalTimeout;
	protected boolean dcc;
	protected String saferpayTerminalId;
	protected String saferpayCredentials;
	protected String saferpayCustomerId;

	/**
	 * The terminal's IP address.
	 */
	public String getConnectionIPString() {
		return connectionIPString;
	}

	public String getLogDir() {
		return logDir;
	}

	/**
	 * Whether transactions are committed without a separate commit call.
	 */
	public boolean isAutoCommit() {
		return autoCommit;
	}

	public ConnectionMode getConnectionMode() {
		return connectionMode;
	}

	public String getIntegratorId() {
		return integratorId;
	}

	/**
	 * Seconds to wait for a card.
	 */
	public int getCardInsertionTimeout() {
		return cardInsertionTimeout;
	}

	/**
	 * Seconds to wait for the card to be removed.
	 */
	public int getCardRemovalTimeout() {
		return cardRemovalTimeout;
	}

	/**
	 * Whether currency conversion (DCC) is offered.
	 */
	public boolean isDcc() {
		return dcc;
	}

	public String getSaferpayTerminalId() {
		return saferpayTerminalId;
	}

	public String getSaferpayCredentials() {
		return saferpayCredentials;
	}

	public String getSaferpayCustomerId() {
		return saferpayCustomerId;
	}
}
