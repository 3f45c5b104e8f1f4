/*
 * Address of a fixed premise as JSON; NON_EMPTY omits null and empty strings, so an unused house
 * number addition is not sent.
 */
package si.quasara.fiscalisation.slo.data.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class Address {
	@JsonProperty("Street")
	private String street;
	@JsonProperty("HouseNumber")
	private String houseNumber;
	@JsonProperty("HouseNumberAdditional")
	private String houseNumberAdditional;
	@JsonProperty("Community")
	private String community;
	@JsonProperty("City")
	private String city;
	@JsonProperty("PostalCode")
	private String postalCode;

	public Address(String street, String houseNumber, String houseNumberAdditional, String community, String city,
	               String postalCode) {
		this.street = street;
		this.houseNumber = houseNumber;
		this.houseNumberAdditional = houseNumberAdditional;
		this.community = community;
		this.city = city;
		this.postalCode = postalCode;
	}

	/**
	 * Joins all six parts with '|' in field order; a null part prints as the text null, for
	 * example Main|5|null|null|Town|1000.
	 */
	@Override
	public String toString() {
		return street + "|" + houseNumber + "|" + houseNumberAdditional + "|" + community + "|" + city + "|" + postalCode;
	}
}
