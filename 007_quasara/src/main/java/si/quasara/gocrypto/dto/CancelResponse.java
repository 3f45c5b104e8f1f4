/*
 * Result of a cancel call, an error flag and a message. Unknown JSON properties are ignored when
 * it is read.
 */
package si.quasara.gocrypto.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CancelResponse {
	private boolean error;
	private String message;

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
