package si.quasara.blagajna.till;

import java.util.Date;

import si.quasara.blagajna.common.data.Money;

/**
 * One row of the cash book report: a cash payment or cash book event. A positive amount is a
 * receipt, a negative one a disbursement.
 */
public class CashBookReportRow {
	private String description;
	private Money amount;
	private Date timestamp;

	public CashBookReportRow() {
	}

	public CashBookReportRow(String description, Money amount, Date timestamp) {
		this.description = description;
		this.amount = amount;
		this.timestamp = timestamp;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Money getAmount() {
		return amount;
	}

	public void setAmount(Money amount) {
		this.amount = amount;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * The amount when it is positive, else null.
	 */
	public Money getReceiptAmount() {
		return amount != null && amount.isPositive() ? amount : null;
	}

	/**
	 * The amount taken out, as a positive value, when the amount is negative, else null.
	 */
	public Money getDisbursementAmount() {
		return amount != null && amount.isNegative() ? amount.negate() : null;
	}
}
