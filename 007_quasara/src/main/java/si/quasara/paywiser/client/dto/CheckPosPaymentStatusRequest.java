/*
 * Request body asking the gateway for a payment's status, naming the payment both by this side's
 * reference and by the gateway reference returned when the payment was started.
 */
package si.quasara.paywiser.client.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CheckPosPaymentStatusRequest {
	@JsonProperty("ReferenceID")
	private String referenceId;
	@JsonProperty("PaywiserGatewayReferenceID")
	private String paywiserGatewayReferenceId;

	public CheckPosPaymentStatusRequest(String referenceId, String paywiserGatewayReferenceId) {
		this.referenceId = referenceId;
		this.paywiserGatewayReferenceId = paywiserGatewayReferenceId;
	}

	public String getReferenceId() {
		return referenceId;
	}
}
