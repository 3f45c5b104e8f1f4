/*
 * Reply to a status check. It adds the payment's status, card details and terminal address to the
 * common response fields, and unknown JSON properties are ignored so extra gateway fields are
 * skipped when reading.
 */
package si.quasara.paywiser.client.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CheckPosPaymentStatusResponse extends Response {
	@JsonProperty("PaywiserGatewayReferenceID")
	private String paywiserGatewayReferenceId;
	/**
	 * Bound to the PaymentStatusCode constant; its isFinalStatus tells a finished payment from one
	 * still in progress.
	 */
	@JsonProperty("PaymentStatusCode")
	private PaymentStatusCode paymentStatusCode;
	@JsonProperty("PaymentStatusDescription")
	private String paymentStatusDescription;
	@JsonProperty("CardScheme")
	private String cardScheme;
	@JsonProperty("CardType")
	private String cardType;
	@JsonProperty("TerminalIP")
	private String terminalIp;
	/**
	 * A primitive int, so a reply without TerminalPort reads as 0.
	 */
	@JsonProperty("TerminalPort")
	private int terminalPort;

	public String getPaywiserGatewayReferenceId() {
		return paywiserGatewayReferenceId;
	}

	public PaymentStatusCode getPaymentStatusCode() {
		return paymentStatusCode;
	}

	public String getPaymentStatusDescription() {
		return paymentStatusDescription;
	}

	public String getCardScheme() {
		return cardScheme;
	}

	public String getCardType() {
		return cardType;
	}

	public String getTerminalIp() {
		return terminalIp;
	}

	public int getTerminalPort() {
		return terminalPort;
	}
}
