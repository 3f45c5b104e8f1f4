package com.velneria.timapi;

/**
 * Identifies a completed transaction; the SIX transaction reference number finds it again, e.g.
 * to reverse it.
 */
public class TransactionInformation {

	private final String sixTrxRefNum;

	public TransactionInformation(String sixTrxRefNum) {
		this.sixTrxRefNum = sixTrxRefNum;
	}

	public String getSixTrxRefNum() {
		return sixTrxRefNum;
	}
}
