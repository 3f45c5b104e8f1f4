package si.quasara.adyen.terminal.transaction;

import java.math.BigDecimal;

/**
 * Immutable payment request: every field is set once in the constructor and has no setter.
 */
public class Payment {

	private final BigDecimal amount;

	private final String currency;

	private final boolean enableTipping;

	private final boolean slipPrintedByEcr;

	private final String reference;

	private final String language;

	/**
	 * @param amount the amount of money.
	 *
	 * @param enableTipping whether to allow tipping.
	 * @param reference of the original receipt
	 */
	public Payment(BigDecimal amount, String currency, boolean enableTipping,
			boolean slipPrintedByEcr, String reference) {
		// Passes a null language, so isLanguageSet() is false for payments built this way.
		this(amount, currency, enableTipping, slipPrintedByEcr, reference,
				null);
	}

	/**
	 * @param amount the amount of money.
	 *
	 * @param enableTipping whether to allow tipping.
	 * @param reference of the original receipt
	 * @param language the language to use, or null if none is set
	 */
	public Payment(BigDecimal amount, String currency, boolean enableTipping,
			boolean slipPrintedByEcr, String reference, String language) {
		this.amount = amount;
		this.currency = currency;
		this.enableTipping = enableTipping;
		this.slipPrintedByEcr = slipPrintedByEcr;
		this.reference = reference;
		this.language = language;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public String getCurrency() {
		return currency;
	}

	public boolean isEnableTipping() {
		return enableTipping;
	}

	public boolean isSlipPrintedByEcr() {
		return slipPrintedByEcr;
	}

	public String getReference() {
		return reference;
	}

	public boolean isLanguageSet() {
		// An empty string counts as no language, the same as null.
		return this.language != null && !this.language.isEmpty();
	}

	public String getLanguage() {
		return this.language;
	}
}
