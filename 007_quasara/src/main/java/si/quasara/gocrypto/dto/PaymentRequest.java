/*
 * Request body that starts a payment, holding the currency, the amount and a reference from the
 * caller. All three are fixed at construction and exposed through getters for serialisation.
 */
package si.quasara.gocrypto.dto;

import java.math.BigDecimal;

public class PaymentRequest {
	private Currency currency;
	private BigDecimal amount;
	private String reference;

	public PaymentRequest(Currency currency, BigDecimal amount, String reference) {
		this.currency = currency;
		this.amount = amount;
		this.reference = reference;
	}

	public Currency getCurrency() {
		return currency;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public String getReference() {
		return reference;
	}
}
