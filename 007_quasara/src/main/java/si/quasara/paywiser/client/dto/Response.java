package si.quasara.paywiser.client.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * What every gateway response carries: the request's reference and the status of its handling.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class Response {
	@JsonProperty("RequestReferenceID")
	private String requestReferenceId;
	@JsonProperty("StatusCode")
	private int statusCode;
	@JsonProperty("StatusDescription")
	private String statusDescription;

	public String getRequestReferenceId() {
		return requestReferenceId;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusDescription() {
		return statusDescription;
	}
}
