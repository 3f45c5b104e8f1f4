/*
 * Describes a management request to upgrade or restart a given ECR type, as an InfraEvent
 * exchanged as JSON. Jackson reads and writes the fields directly, so the accessors play no part
 * in serialization, and unknown JSON properties are ignored instead of failing. Bean Validation
 * requires the type and the action. The priority starts as LOW when it is not supplied.
 * Constraints are validated only when present.
 */
package si.quasara.cloud.service.infra.ecr.v1;

import static si.quasara.cloud.service.infra.ecr.v1.EcrActionPriority.LOW;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

/**
 * Because detection is by field only, renaming a field changes its JSON name even if the getter
 * and setter keep their names.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ManagementEvent extends InfraEvent {

	@NotNull
	private EcrType ecrType;

	@NotNull
	private EcrAction action;

	@NotNull
	private EcrActionPriority priority = LOW;

	@Valid
	private EcrConstraints constraints;

	@NotNull
	private boolean cancelled = false;

	public EcrType getEcrType() {
		return ecrType;
	}

	public void setEcrType( final EcrType ecrType ) {
		this.ecrType = ecrType;
	}

	public EcrAction getAction() {
		return action;
	}

	public void setAction( final EcrAction action ) {
		this.action = action;
	}

	public EcrActionPriority getPriority() {
		return priority;
	}

	public void setPriority( final EcrActionPriority priority ) {
		this.priority = priority;
	}

	public EcrConstraints getConstraints() {
		return constraints;
	}

	public void setConstraints( final EcrConstraints constraints ) {
		this.constraints = constraints;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled( final boolean cancelled ) {
		this.cancelled = cancelled;
	}
}
