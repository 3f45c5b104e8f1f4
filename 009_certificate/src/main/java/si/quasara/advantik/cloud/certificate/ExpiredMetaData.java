/*
 * Holds certificate metadata for one tax number: owner info, a validity window and a last-reported
 * date. The metadata endpoints return it as JSON. Jackson reads and writes the private fields
 * directly, so the getters and setters serve only Java callers. Each Date field goes through a
 * custom serializer and deserializer pair.
 */
package si.quasara.advantik.cloud.certificate;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;

import si.quasara.advantik.cloud.certificate.serialization.CustomDateDeserializer;
import si.quasara.advantik.cloud.certificate.serialization.CustomDateSerializer;

/**
 * With field-only detection, renaming a field changes its JSON property name even if the accessors
 * keep theirs. Unknown incoming properties are skipped instead of failing the whole read.
 */
@JsonAutoDetect(
		fieldVisibility = JsonAutoDetect.Visibility.ANY,
		getterVisibility = JsonAutoDetect.Visibility.NONE,
		setterVisibility = JsonAutoDetect.Visibility.NONE,
		isGetterVisibility = JsonAutoDetect.Visibility.NONE
)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExpiredMetaData {
	/**
	 * Kept as text here, while the single-lookup endpoint binds the tax number as a Long.
	 */
	private String taxNumber;
	private String ownerInfo;

	/**
	 * Incoming values must match the deserializer's day.month.year
	 * hours:minutes:seconds.milliseconds pattern, or parsing throws.
	 */
	@JsonSerialize(using = CustomDateSerializer.class)
	@JsonDeserialize(using = CustomDateDeserializer.class)
	private Date validFrom;

	@JsonSerialize(using = CustomDateSerializer.class)
	@JsonDeserialize(using = CustomDateDeserializer.class)
	private Date validTo;

	@JsonSerialize(using = CustomDateSerializer.class)
	@JsonDeserialize(using = CustomDateDeserializer.class)
	private Date lastReportedDate;

	/**
	 * Jackson needs this no-argument constructor to create the object before filling its fields.
	 */
	public ExpiredMetaData() {
	}

	public ExpiredMetaData(String taxNumber, String ownerInfo, Date validFrom, Date validTo, Date lastReportedDate) {
		this.taxNumber = taxNumber;
		this.ownerInfo = ownerInfo;
		this.validFrom = validFrom;
		this.validTo = validTo;
		this.lastReportedDate = lastReportedDate;
	}

	public String getTaxNumber() {
		return taxNumber;
	}

	public void setTaxNumber(String taxNumber) {
		this.taxNumber = taxNumber;
	}

	public String getOwnerInfo() {
		return ownerInfo;
	}

	public void setOwnerInfo(String ownerInfo) {
		this.ownerInfo = ownerInfo;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}

	public Date getValidTo() {
		return validTo;
	}

	public void setValidTo(Date validTo) {
		this.validTo = validTo;
	}

	public Date getLastReportedDate() {
		return lastReportedDate;
	}

	public void setLastReportedDate(Date lastReportedDate) {
		this.lastReportedDate = lastReportedDate;
	}
}
