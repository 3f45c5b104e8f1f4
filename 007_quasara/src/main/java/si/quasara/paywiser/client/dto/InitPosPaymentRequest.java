/*
 * Request body that starts a payment on a POS terminal, carrying the caller's reference, a
 * description, the amount, the terminal and how the gateway should signal the terminal. All fields
 * are set once in the constructor, and only the reference can be read back.
 */
package si.quasara.paywiser.client.dto;

import java.math.BigDecimal;

import com.fasterxml.jackson.annotation.JsonProperty;

public class InitPosPaymentRequest {
	@JsonProperty("ReferenceID")
	private String referenceId;
	@JsonProperty("Description")
	private String description;
	@JsonProperty("Amount")
	private BigDecimal amount;
	@JsonProperty("TerminalID")
	private String terminalId;
	@JsonProperty("CallbackMethod")
	private CallbackMethod callbackMethod;

	public InitPosPaymentRequest(String referenceId, String description, BigDecimal amount, String terminalId,
	                             CallbackMethod callbackMethod) {
		this.referenceId = referenceId;
		this.description = description;
		this.amount = amount;
		this.terminalId = terminalId;
		this.callbackMethod = callbackMethod;
	}

	public String getReferenceId() {
		return referenceId;
	}
}
