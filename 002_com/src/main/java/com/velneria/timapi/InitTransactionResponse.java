package com.velneria.timapi;

import com.velneria.timapi.constants.Reason;

/**
 * Class to return the response data of an init transaction request. 
 */
public class InitTransactionResponse {

	/** {@link Reason} why the credit/debit card processing was canceled */
	private final Reason reason;
	
	/** a {@link CardData} object. Not that it can be <code>null</code>. */
	private final CardData cardData;

	/**
	 * Create the response.
	 * @param reason {@link Reason} why the credit/debit card processing was canceled
	 * @param cardData The card data of the inserted card. Not that it can be <code>null</code>.
	 */
	public InitTransactionResponse(Reason reason, CardData cardData) {
		// Both values are stored unchecked. Only cardData is documented as possibly null.
		this.reason = reason;
		this.cardData = cardData;
	}

	/**
	 * Retrieve the {@link Reason} why the credit/debit card processing was canceled.
	 * @return Returns the {@link Reason} why the credit/debit card processing was canceled.
	 */
	public Reason getReason() {
		return reason;
	}

	/**
	 * Retrieve the card data. Note that it can be <code>null</code>.
	 * @return Returns the card data - can be <code>null</code>.
	 */
	public CardData getCardData() {
		return cardData;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getCanonicalName());
		sb.append("(");
		sb.append("reason=").append(reason);
		sb.append(" cardData=").append(cardData);
		sb.append(")");
		return sb.toString();
	}

}
