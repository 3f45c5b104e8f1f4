/*
 * Holds two string sets that Jackson fills from the JSON fields of the same names, ignoring
 * unknown properties. Both start empty, so an omitted field gives an empty set, not null.
 */
package si.quasara.cloud.service.infra.ecr.v1;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashSet;
import java.util.Set;

/**
 * Limits an event to some legal entities and versions; an empty set does not limit.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class EcrConstraints {

	/**
	 * HashSet drops duplicates and keeps no order, so a tax number listed twice counts once.
	 */
	private Set<String> includedLegalEntityTaxNumbers = new HashSet<>();

	private Set<String> includedVersions = new HashSet<>();

	public Set<String> getIncludedLegalEntityTaxNumbers() {
		return includedLegalEntityTaxNumbers;
	}

	public void setIncludedLegalEntityTaxNumbers( final Set<String> includedLegalEntityTaxNumbers ) {
		this.includedLegalEntityTaxNumbers = includedLegalEntityTaxNumbers;
	}

	public Set<String> getIncludedVersions() {
		return includedVersions;
	}

	/**
	 * Setters replace the set itself; a null argument replaces the empty default with null.
	 */
	public void setIncludedVersions( final Set<String> includedVersions ) {
		this.includedVersions = includedVersions;
	}
}
