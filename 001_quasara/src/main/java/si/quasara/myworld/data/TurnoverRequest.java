/*
 * A purchase credited to a MyWorld card. Build it, then put HashCalculator's hash of
 * getHashSource() into hash, then post it through MyWorldApi.createTurnover. @JsonIgnore keeps the
 * hash source itself out of the JSON.
 */
package si.quasara.myworld.data;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A purchase credited to a MyWorld card.
 */
public class TurnoverRequest {

	private String dealerUsername;
	private String dealerToken;
	/**
	 * Held as a long, so it enters the hash source as plain digits.
	 */
	private long cardNumber;
	private String invoiceNumber;
	private BigDecimal amount;
	/**
	 * Part of the hash source, placed between the amount and the date.
	 */
	private String currency;
	private Date invoiceDate;
	private String hash;

	public String getDealerUsername() {
		return dealerUsername;
	}

	public void setDealerUsername(String dealerUsername) {
		this.dealerUsername = dealerUsername;
	}

	public String getDealerToken() {
		return dealerToken;
	}

	public void setDealerToken(String dealerToken) {
		this.dealerToken = dealerToken;
	}

	public long getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(long cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getInvoiceNumber() {
		return invoiceNumber;
	}

	public void setInvoiceNumber(String invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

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

	public Date getInvoiceDate() {
		return invoiceDate;
	}

	public void setInvoiceDate(Date invoiceDate) {
		this.invoiceDate = invoiceDate;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	/**
	 * The fields the hash is calculated from, in this order, dates as yyyy-MM-dd'T'HH:mm:ss.
	 */
	@JsonIgnore
	public String getHashSource() {
		// A new formatter on each call, with the default time zone and no milliseconds.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// toPlainString keeps the scale and avoids exponent form: 12.50 gives "12.50", and 1E+3
		// gives "1000". Example: "d", "t", 42, "F1", 12.50, "EUR" give "dt42F112.50EUR" followed
		// by the date. A null amount or date throws NullPointerException.
		return dealerUsername + dealerToken + cardNumber + invoiceNumber + amount.toPlainString() + currency + dateFormat.format(invoiceDate);
	}
}
