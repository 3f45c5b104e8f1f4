/*
 * Abstract base whose fields IncidentEvent and MessageEvent inherit, so it exists only as part of
 * a subclass. Jackson binds these private fields directly in each subclass and ignores unknown
 * properties.
 */
package si.quasara.cloud.service.infra.ecr.v1;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.Date;

/**
 * What every infra event has: its id, a name and description for the user, and when it was made.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class InfraEvent {

	/**
	 * Ids and names that are null, empty or only whitespace fail validation; the description has
	 * no constraint and may be null.
	 */
	@NotBlank
	private String id;

	@NotBlank
	private String name;

	private String description;

	/**
	 * Only presence is checked; in the client test createdAt arrives as the number 0, which
	 * Jackson reads as epoch milliseconds.
	 */
	@NotNull
	private Date createdAt;

	public String getId() {
		return id;
	}

	public void setId( final String id ) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName( final String name ) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription( final String description ) {
		this.description = description;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt( final Date createdAt ) {
		this.createdAt = createdAt;
	}
}
