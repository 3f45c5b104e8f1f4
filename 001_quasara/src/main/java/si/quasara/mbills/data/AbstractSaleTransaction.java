/*
 * Holds the fields that both sale requests share, and subclasses add their own; Jackson serializes
 * these through the getters and setters.
 */
package si.quasara.mbills.data;

import java.math.BigDecimal;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * What every sale sends to mBills: amount, currency, purpose and the uploaded bill document.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class AbstractSaleTransaction {
	/**
	 * Because of the NON_NULL inclusion, any object field left null is left out of the JSON.
	 */
	private BigDecimal amount;
	private String currency;
	private String purpose;
	/**
	 * A primitive boolean is never null, so capture is always sent, and it is false unless set.
	 */
	private boolean capture;
	private String channelId;
	/**
	 * Takes the same kind of id that DocumentUploadResponse returns.
	 */
	private String documentId;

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

	public String getPurpose() {
		return purpose;
	}

	public void setPurpose(String purpose) {
		this.purpose = purpose;
	}

	public boolean isCapture() {
		return capture;
	}

	public void setCapture(boolean capture) {
		this.capture = capture;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}
}
