package si.quasara.clock.service.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Charge template data that Jackson fills straight into the id and text fields; unknown properties
 * are skipped, absent ones stay null, and callers read them through the getters.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
		getterVisibility = JsonAutoDetect.Visibility.NONE,
		setterVisibility = JsonAutoDetect.Visibility.NONE,
		isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class ChargeTemplate {

	@JsonProperty("id")
	private Long id;

	@JsonProperty("text")
	private String text;

	public Long getId() {
		return id;
	}

	public String getText() {
		return text;
	}
}
