/*
 * Jackson fills the error field from the error property of a JSON body and skips any other keys; a
 * body without that property leaves getError null.
 */
package si.quasara.clock.service.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The body of a refused request: its error text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
		getterVisibility = JsonAutoDetect.Visibility.NONE,
		setterVisibility = JsonAutoDetect.Visibility.NONE,
		isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class ErrorResponse {

	@JsonProperty("error")
	private String error;

	public String getError() {
		return error;
	}
}
