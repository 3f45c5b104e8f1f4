package com.velneria.timapi;

/**
 * References that tie a transaction request to an earlier transaction or a stored card. Each is
 * null when not given.
 */
public class TransactionData {

	private String saferpayAlias;
	private String sixTrxRefNum;
	private String trmTransRef;

	public String getSaferpayAlias() {
		return saferpayAlias;
	}

	public void setSaferpayAlias(String saferpayAlias) {
		this.saferpayAlias = saferpayAlias;
	}

	public String getSixTrxRefNum() {
		return sixTrxRefNum;
	}

	public void setSixTrxRefNum(String sixTrxRefNum) {
		this.sixTrxRefNum = sixTrxRefNum;
	}

	public String getTrmTransRef() {
		return trmTransRef;
	}

	public void setTrmTransRef(String trmTransRef) {
		this.trmTransRef = trmTransRef;
	}
}
