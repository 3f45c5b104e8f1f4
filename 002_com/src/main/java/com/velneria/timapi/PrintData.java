package com.velneria.timapi;

import java.util.Collections;
import java.util.List;

/**
 * The receipts of a request, for the cash register to print.
 */
public class PrintData {

	private final List<Receipt> receipts;

	public PrintData(List<Receipt> receipts) {
		this.receipts = Collections.unmodifiableList(receipts);
	}

	public List<Receipt> getReceipts() {
		return receipts;
	}
}
