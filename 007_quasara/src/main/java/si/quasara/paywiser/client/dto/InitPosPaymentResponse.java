/*
 * Reply to starting a payment. Its gateway reference is what a later CheckPosPaymentStatusRequest
 * carries alongside the caller's own reference.
 */
package si.quasara.paywiser.client.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class InitPosPaymentResponse extends Response {
	@JsonProperty("PaywiserGatewayReferenceID")
	private String paywiserGatewayReferenceId;

	public String getPaywiserGatewayReferenceId() {
		return paywiserGatewayReferenceId;
	}
}
