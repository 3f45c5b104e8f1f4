/*
 * An infra event about an incident, adding a scope, a severity and a status, each from its own
 * enum, to InfraEvent's id, name, description and creation time. Jackson binds the fields directly
 * and ignores unknown properties.
 */
package si.quasara.cloud.service.infra.ecr.v1;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.validation.constraints.NotNull;

@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class IncidentEvent extends InfraEvent {

	@NotNull
	private IncidentScope scope;

	@NotNull
	private IncidentSeverity severity;

	@NotNull
	private IncidentStatus status;

	public IncidentScope getScope() {
		return scope;
	}

	public void setScope( final IncidentScope scope ) {
		this.scope = scope;
	}

	public IncidentSeverity getSeverity() {
		return severity;
	}

	public void setSeverity( final IncidentSeverity severity ) {
		this.severity = severity;
	}

	public IncidentStatus getStatus() {
		return status;
	}

	public void setStatus( final IncidentStatus status ) {
		this.status = status;
	}
}
