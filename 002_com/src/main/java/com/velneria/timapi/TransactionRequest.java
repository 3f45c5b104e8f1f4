package com.velneria.timapi;

/**
 * What a transaction is for: its amount and, optionally, references to earlier data.
 */
public class TransactionRequest {

	private Amount amount;
	private TransactionData transactionData;

	public Amount getAmount() {
		return amount;
	}

	public void setAmount(Amount amount) {
		this.amount = amount;
	}

	public TransactionData getTransactionData() {
		return transactionData;
	}

	public void setTransactionData(TransactionData transactionData) {
		this.transactionData = transactionData;
	}
}
