/*
 * Status-query response: it keeps the query's tid, txnUid and checked uid, and adds what the query
 * reported about that transaction. This covers its earlier status and method, amount, response and
 * authorization codes, merchant and card data, reference number and this query's own status. Every
 * field is set once by the constructor. The one exception is merchantTxnDate, which
 * setMerchantTxnDate can replace later.
 */
package si.quasara.mypos.data;

import java.math.BigDecimal;
import java.util.Date;

public class GetTxnStatusResult extends GetTxnStatusParams {
	/**
	 * Set independently of resultStatusMessage in the constructor, so the two can hold different
	 * values, for example OK for the query and CANCELLED_PAYMENT here.
	 */
	private final ResultStatusMessage originalResultStatusMessage;
	private final String originalMethod;
	private final BigDecimal amount;
	private final String responseCode;
	private final String authCode;
	private final String retrievalReferenceNumber;
	private final String stan;
	/**
	 * Not final, unlike the rest, so it can be changed after construction; the Date object is
	 * stored as passed, not copied here.
	 */
	private Date merchantTxnDate;
	private final String merchantId;
	private final String merchantName;
	private final String merchantAddressLine1;
	private final String merchantAddressLine2;
	private final String maskedPAN;
	private final String cardholderName;
	private final String cardId;
	private final String cardName;
	/**
	 * Primitive, so it is never null; callers must choose true or false.
	 */
	private final boolean signatureRequired;
	private final String referenceNumber;
	private final ReferenceNumberType referenceNumberType;
	private final ResultStatusMessage resultStatusMessage;

	public GetTxnStatusResult(String tid, String txnUid, String txnUidToCheck,
			ResultStatusMessage originalResultStatusMessage, String originalMethod, BigDecimal amount,
			String responseCode, String authCode,
			String retrievalReferenceNumber, String stan,
			Date merchantTxnDate,
			String merchantId, String merchantName,
			String merchantAddressLine1, String merchantAddressLine2,
			String maskedPAN, String cardholderName,
			String cardId, String cardName, boolean signatureRequired,
			String referenceNumber, ReferenceNumberType referenceNumberType,
			ResultStatusMessage resultStatusMessage) {
		// Goes through the protected constructor, so a non-null txnUid is kept and a null one
		// still receives a generated UUID.
		super(tid, txnUid, txnUidToCheck);

		this.originalResultStatusMessage = originalResultStatusMessage;
		this.originalMethod = originalMethod;
		this.amount = amount;
		this.responseCode = responseCode;
		this.authCode = authCode;
		this.retrievalReferenceNumber = retrievalReferenceNumber;
		this.stan = stan;

		this.merchantTxnDate = merchantTxnDate;
		this.merchantId = merchantId;
		this.merchantName = merchantName;
		this.merchantAddressLine1 = merchantAddressLine1;
		this.merchantAddressLine2 = merchantAddressLine2;
		this.maskedPAN = maskedPAN;
		this.cardholderName = cardholderName;
		this.cardId = cardId;
		this.cardName = cardName;
		this.signatureRequired = signatureRequired;
		this.referenceNumber = referenceNumber;
		this.referenceNumberType = referenceNumberType;

		this.resultStatusMessage = resultStatusMessage;
	}

	public ResultStatusMessage getOriginalResultStatusMessage() {
		return originalResultStatusMessage;
	}

	public String getOriginalMethod() {
		return originalMethod;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public String getAuthCode() {
		return authCode;
	}

	public String getRetrievalReferenceNumber() {
		return retrievalReferenceNumber;
	}

	public String getStan() {
		return stan;
	}

	public Date getMerchantTxnDate() {
		return merchantTxnDate;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public String getMerchantName() {
		return merchantName;
	}

	public String getMerchantAddressLine1() {
		return merchantAddressLine1;
	}

	public String getMerchantAddressLine2() {
		return merchantAddressLine2;
	}

	public String getMaskedPAN() {
		return maskedPAN;
	}

	public String getCardholderName() {
		return cardholderName;
	}

	public String getCardId() {
		return cardId;
	}

	public String getCardName() {
		return cardName;
	}

	public boolean isSignatureRequired() {
		return signatureRequired;
	}

	public String getReferenceNumber() {
		return referenceNumber;
	}

	public ReferenceNumberType getReferenceNumberType() {
		return referenceNumberType;
	}

	public ResultStatusMessage getResultStatusMessage() {
		return resultStatusMessage;
	}

	/**
	 * The only mutator in this class; it replaces the date reference without any check.
	 */
	public void setMerchantTxnDate(Date merchantTxnDate) {
		this.merchantTxnDate = merchantTxnDate;
	}
}
