/*
 * An infra event that adds a single obsolete flag to the InfraEvent fields; Jackson binds the
 * field directly and ignores unknown properties.
 */
package si.quasara.cloud.service.infra.ecr.v1;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.validation.constraints.NotNull;

@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageEvent extends InfraEvent {

	/**
	 * Stays false when the JSON omits it.
	 */
	@NotNull
	private boolean obsolete = false;

	/**
	 * Jackson does not use this accessor, since is-getter detection is off; JSON goes through the
	 * field obsolete.
	 */
	public boolean isObsolete() {
		return obsolete;
	}

	public void setObsolete( final boolean obsolete ) {
		this.obsolete = obsolete;
	}
}
