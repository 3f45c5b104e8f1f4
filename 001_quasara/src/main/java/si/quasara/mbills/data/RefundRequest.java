/*
 * Body of a refund call, giving the amount and currency to return; it is serialized through the
 * getters and setters.
 */
package si.quasara.mbills.data;

import java.math.BigDecimal;

public class RefundRequest {
	private BigDecimal amount;
	private String currency;

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}
}
