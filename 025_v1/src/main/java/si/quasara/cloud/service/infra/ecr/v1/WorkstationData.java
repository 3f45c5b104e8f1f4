/*
 * Three values a workstation reports: its ECR type, its version and its legal entity's tax number,
 * bound by Jackson straight from the JSON fields, with unknown properties ignored.
 */
package si.quasara.cloud.service.infra.ecr.v1;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.validation.constraints.NotNull;

/**
 * What a workstation tells the service about itself when it registers, so that events can be
 * matched against EcrConstraints.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkstationData {

	/**
	 * Only the type is required; the version and tax number may be null.
	 */
	@NotNull
	private EcrType ecrType;

	/**
	 * Plain strings, in the same form as the entries of EcrConstraints' includedVersions and
	 * includedLegalEntityTaxNumbers sets.
	 */
	private String version;

	private String legalEntityTaxNumber;

	public EcrType getEcrType() {
		return ecrType;
	}

	public void setEcrType( final EcrType ecrType ) {
		this.ecrType = ecrType;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion( final String version ) {
		this.version = version;
	}

	public String getLegalEntityTaxNumber() {
		return legalEntityTaxNumber;
	}

	public void setLegalEntityTaxNumber( final String legalEntityTaxNumber ) {
		this.legalEntityTaxNumber = legalEntityTaxNumber;
	}
}
