/*
 * Holds the state of one payment-terminal transaction: its identifiers, the amount to charge, the
 * timeout, printing flags and the tip details. The start timestamp is taken when the object is
 * built. The amount can change later through setAmountIncludingTip, which also fills in the tip
 * fields from the invoice. Equality covers the identifying and configuration fields only.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.statistics.TipCalculations;
import si.quasara.common.util.StringUtils;

public class PaymentTransactionData {

	/**
	 * Placeholder instance with no id, token, amount or terminal, a zero timeout and every flag
	 * false.
	 */
	public static final PaymentTransactionData DUMMY = new PaymentTransactionData(null, null, null, false, 0, false, false);

	private String transactionId;
	private String tokenValue;
	/**
	 * Set from the clock in the constructor and never changed afterwards.
	 */
	private Date transactionStartTimestamp;
	private int timeoutSeconds;
	/** current amount, changes when a tip is included */
	private Money amount;
	private String terminalId;
	private boolean cancellable;
	/** whether the transaction slip should be printed */
	private boolean shouldPrintSlip;
	private boolean shouldPrintToken;

	private boolean tipIncluded = false;
	private Money tipAmount;
	private BigDecimal tipPercentage;

	public PaymentTransactionData(String transactionId, String tokenValue, Money amount,
		boolean cancellable,
		int timeoutSeconds, boolean shouldPrintSlip, boolean shouldPrintToken
	) {
		// Delegates with a null terminal id, so isTerminalSet is false for objects built this way.
		this(transactionId, tokenValue, amount, null, cancellable, timeoutSeconds, shouldPrintSlip, shouldPrintToken);
	}

	public PaymentTransactionData(String transactionId, String tokenValue, Money amount, String terminalId,
		boolean cancellable,
		int timeoutSeconds, boolean shouldPrintSlip, boolean shouldPrintToken
	) {
		this.transactionId = transactionId;
		this.tokenValue = tokenValue;
		this.amount = amount;
		this.terminalId = terminalId;
		this.cancellable = cancellable;
		this.timeoutSeconds = timeoutSeconds;
		this.shouldPrintSlip = shouldPrintSlip;
		this.shouldPrintToken = shouldPrintToken;
		// Marks the creation time, not when the terminal actually accepts the payment.
		this.transactionStartTimestamp = new Date();
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public String getTokenValue() {
		return tokenValue;
	}

	public Money getAmount() {
		return amount;
	}

	public Date getTransactionStartTimestamp() {
		return transactionStartTimestamp;
	}

	public int getTimeoutSeconds() {
		return timeoutSeconds;
	}

	public String getTerminalId() {
		return terminalId;
	}

	public boolean isTerminalSet() {
		// Both a null and an empty id count as no terminal.
		return !StringUtils.isEmptyOrNull(terminalId);
	}

	public boolean isCancellable() {
		return cancellable;
	}

	public boolean isShouldPrintSlip() {
		return shouldPrintSlip;
	}

	public void setShouldPrintSlip(boolean shouldPrintSlip) {
		this.shouldPrintSlip = shouldPrintSlip;
	}

	public boolean isTipIncluded() {
		return tipIncluded;
	}

	public Money getTipAmount() {
		return tipAmount;
	}

	public BigDecimal getTipPercentage() {
		return tipPercentage;
	}

	/**
	 * The tip is detected by a value comparison, so an amount equal to the current one leaves
	 * every tip field untouched. The tip itself is read from the invoice rather than taken as the
	 * difference. The percentage base is the new amount minus that tip. For example, with 22.00
	 * passed in and a 2.00 invoice tip, the base is 20.00, and the result is rounded to a common
	 * tip value.
	 */
	public void setAmountIncludingTip(Money amountIncludingTip, Invoice invoice) {
		if (amount.compareTo(amountIncludingTip) != 0) {
			tipIncluded = true;
			this.amount = amountIncludingTip;
			tipAmount = TipCalculations.getTipAmount(invoice);
			tipPercentage = TipCalculations.roundTipPercentageToCommonValue(TipCalculations.calculatePercentage(
				tipAmount,
				amountIncludingTip.subtract(tipAmount)));
		}
	}

	public boolean isShouldPrintToken() {
		return shouldPrintToken;
	}

	/**
	 * Ignores the start timestamp and the tip fields. Because amount and transactionId can change
	 * after construction, equality and the hash can change too.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		PaymentTransactionData that = (PaymentTransactionData) o;
		return timeoutSeconds == that.timeoutSeconds && cancellable == that.cancellable && shouldPrintSlip
			== that.shouldPrintSlip && shouldPrintToken == that.shouldPrintToken && Objects
			.equals(transactionId, that.transactionId) && Objects.equals(tokenValue, that.tokenValue) && Objects
			.equals(amount, that.amount) && Objects.equals(terminalId, that.terminalId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(transactionId, tokenValue, timeoutSeconds, amount, terminalId, cancellable,
			shouldPrintSlip, shouldPrintToken);
	}
}
