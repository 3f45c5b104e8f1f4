package si.quasara.adyen.terminal.transaction;

import java.util.Map;

/**
 * The terminal's explanation of a failed request, read from the additional response.
 */
public class AdditionalResponse {

	private final Map<String, String> values;

	public AdditionalResponse(Map<String, String> values) {
		this.values = values;
	}

	public String getMessage() {
		return values.get("message");
	}

	public String getRefusalReason() {
		return values.get("refusalReason");
	}
}
