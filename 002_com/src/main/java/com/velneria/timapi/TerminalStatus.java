/*
 * Wraps one TransactionStatus. Terminal builds a new instance on each getTerminalStatus call, so
 * it is a snapshot that later status changes don't touch.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.TransactionStatus;

/**
 * What the terminal is doing now.
 */
public class TerminalStatus {

	private final TransactionStatus transactionStatus;

	public TerminalStatus(TransactionStatus transactionStatus) {
		this.transactionStatus = transactionStatus;
	}

	public TransactionStatus getTransactionStatus() {
		return transactionStatus;
	}
}
