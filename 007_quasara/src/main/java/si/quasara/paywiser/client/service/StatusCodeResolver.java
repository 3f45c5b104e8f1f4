package si.quasara.paywiser.client.service;

/**
 * A response status code of 0 means the request was handled.
 */
public class StatusCodeResolver {
	private final int statusCode;
	private final String statusDescription;

	public StatusCodeResolver(int statusCode, String statusDescription) {
		this.statusCode = statusCode;
		this.statusDescription = statusDescription;
	}

	public boolean isOk() {
		return statusCode == 0;
	}

	public String getStatusDescription() {
		return statusDescription;
	}
}
