/*
 * Holds the outcome of a card payment on top of AbstractResult's common status fields: service ID,
 * authorized and tip amounts, card brand, masked card number and approval code.
 * PaymentResponseToPaymentResultConverter fills it through the setters, and any field it finds no
 * data for stays null.
 */
package si.quasara.adyen.terminal.transaction;

import java.math.BigDecimal;

public class PaymentResult extends AbstractResult {

	private String serviceId;

	/**
	 * Authorized and tip amounts are copied from the terminal's amounts block and remain null when
	 * that block is absent.
	 */
	private BigDecimal authorizedAmount;

	private BigDecimal tipAmount;

	private String cardCompanyName;

	private String maskedCardNumber;

	private String authorizationCode;

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public BigDecimal getAuthorizedAmount() {
		return authorizedAmount;
	}

	public void setAuthorizedAmount(BigDecimal authorizedAmount) {
		this.authorizedAmount = authorizedAmount;
	}

	public BigDecimal getTipAmount() {
		return tipAmount;
	}

	public void setTipAmount(BigDecimal tipAmount) {
		this.tipAmount = tipAmount;
	}

	public String getCardCompanyName() {
		return cardCompanyName;
	}

	public void setCardCompanyName(String cardCompanyName) {
		this.cardCompanyName = cardCompanyName;
	}

	public String getMaskedCardNumber() {
		return maskedCardNumber;
	}

	public void setMaskedCardNumber(String maskedCardNumber) {
		this.maskedCardNumber = maskedCardNumber;
	}

	public String getAuthorizationCode() {
		return authorizationCode;
	}

	public void setAuthorizationCode(String authorizationCode) {
		this.authorizationCode = authorizationCode;
	}
}
