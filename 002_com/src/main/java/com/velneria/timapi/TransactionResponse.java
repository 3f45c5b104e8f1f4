/*
 * Bundles a transaction's type, its identifying reference and its receipts in final fields set
 * once by the constructor. Terminal.transaction returns it, and listeners receive it through
 * transactionCompleted and deferredAuth. The receipts are read through
 * getPrintData().getReceipts().
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.TransactionType;

/**
 * The outcome of a transaction: its type, the transaction's identification and its receipts.
 */
public class TransactionResponse {

	private final TransactionType transactionType;
	private final TransactionInformation transactionInformation;
	private final PrintData printData;

	public TransactionResponse(TransactionType transactionType, TransactionInformation transactionInformation, PrintData printData) {
		this.transactionType = transactionType;
		this.transactionInformation = transactionInformation;
		this.printData = printData;
	}

	public TransactionType getTransactionType() {
		return transactionType;
	}

	public TransactionInformation getTransactionInformation() {
		return transactionInformation;
	}

	public PrintData getPrintData() {
		return printData;
	}
}
