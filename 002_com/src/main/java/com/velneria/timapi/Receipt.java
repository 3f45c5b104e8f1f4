package com.velneria.timapi;

import com.velneria.timapi.constants.Recipient;

/**
 * One formatted receipt and whom it is for.
 */
public class Receipt {

	private final Recipient recipient;
	private final String value;

	public Receipt(Recipient recipient, String value) {
		this.recipient = recipient;
		this.value = value;
	}

	public Recipient getRecipient() {
		return recipient;
	}

	/**
	 * The receipt text.
	 */
	public String getValue() {
		return value;
	}
}
