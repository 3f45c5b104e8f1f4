/*
 * A persisted geographic address. The address line, post, country, state, additional line and
 * municipality live in an embedded fields object, and each of their getters and setters delegates
 * to it. Type, description and an optional geo location are stored on the entity itself.
 * Constructors cascade down to the seven-argument one, filling in defaults. Two static factories
 * build an address from a free-text post string and, optionally, a VAT number.
 */
package si.quasara.blagajna.party.data.common.address;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import si.quasara.common.util.ObjectUtils;

@Entity
@Table(name = "geographic_addresses")
public class GeographicAddress extends Address {

	@Embedded
	private GeographicAddressFields fields;
	
	@Enumerated(EnumType.STRING)
	@Column(nullable = false)
	private GeographicAddressType type;
	
	@Basic(optional = false)
	private String description;

	@Embedded
	private GeoLocation geoLocation;

	/**
	 * The embedded fields object is created here as well, so the delegating accessors do not meet
	 * a null fields reference on a freshly built instance.
	 */
	public GeographicAddress() {
		fields = new GeographicAddressFields();
	}

	public GeographicAddress(
			GeographicAddressType type,
			String addressLine,
			String zipCode,
			String city) {
		this(type, addressLine, zipCode, city, null);
	}

	public GeographicAddress(
			GeographicAddressType type,
			String addressLine,
			String zipCode,
			String city,
			Country country) {
		// State and description default to empty strings rather than null, because setDescription
		// rejects a null description.
		this(type, addressLine, zipCode, city, country, "", "");
	}

	public GeographicAddress(
			GeographicAddressType type,
			String addressLine,
			String zipCode,
			String city,
			Country country,
			String state,
			String description) {
		this(type, addressLine, new Post(zipCode, city), country, state, description);
	}

	public GeographicAddress(
			GeographicAddressType type,
			String addressLine,
			Post post,
			Country country,
			String state,
			String description) {
		// The additional address line defaults to null.
		this(type, addressLine, post, country, state, description, null);
	}

	public GeographicAddress(
			GeographicAddressType type,
			String addressLine,
			Post post,
			Country country,
			String state,
			String description,
			String additionalAddressLine) {
		// Type and description are set before the fields are built, so a null description throws
		// NullPointerException before any fields object exists.
		setType(type);
		setDescription(description);
		this.fields = new GeographicAddressFields(addressLine, post, country, state, additionalAddressLine);
	}

	public static GeographicAddress getGeographicAddress(
			GeographicAddressType geographicAddressType,
			String fullAddress,
			Country country,
			String postString) {
		// A null post string becomes empty before Post parses it, and a null zip code or city from
		// the parsed post is passed on as an empty string.
		Post post = new Post(postString == null ? "" : postString);
		return new GeographicAddress(
				geographicAddressType,
				fullAddress,
				post.getZipCode() == null ? "" : post.getZipCode(),
				post.getCity() == null ? "" : post.getCity(),
				country);
	}

	public static GeographicAddress getGeographicAddress(
			String fullAddress,
			String vatNumber,
			String postString) {
		// A null or blank full address yields null instead of an address, so callers must handle a
		// null result.
		if (fullAddress == null || fullAddress.trim().isEmpty()) {
			return null;
		}
		// Only a VAT number starting with uppercase SI sets the country to SLOVENIA. One starting
		// with lowercase si, any other prefix, or a null number gives no country. The type is
		// always MAIN.
		Pattern patternToVATCountry = Pattern.compile("^SI.*");
		Matcher matchVATNumber = patternToVATCountry.matcher(vatNumber == null ? "" : vatNumber);
		return getGeographicAddress(GeographicAddressType.MAIN, fullAddress, matchVATNumber.matches() ? Country.SLOVENIA : null, postString);
	}

	public boolean isEqualAs(GeographicAddress address) {
		if (address == null) {
			return false;
		} else if (this.equals(address)) {
			return true;
		}
		// Otherwise compares only the embedded fields and the type, ignoring description and geo
		// location, so two addresses that differ only in those count as equal.
		return !ObjectUtils.isDifferent(this.fields, address.fields) 
			&& !ObjectUtils.isDifferent(this.getType(), address.getType());
	}

	public Post getPost() {
		return this.fields.getPost();
	}

	public void setPost(Post post) {
		this.fields.setPost(post);
	}

	public GeographicAddressType getType() {
		return type;
	}

	public void setType(GeographicAddressType type) {
		this.type = type;
	}

	public Municipality getMunicipality() {
		return this.fields.getMunicipality();
	}

	public void setMunicipality(Municipality municipality) {
		this.fields.setMunicipality(municipality);
	}

	public Country getCountry() {
		return this.fields.getCountry();
	}

	public void setCountry(Country country) {
		this.fields.setCountry(country);
	}

	public String getState() {
		return this.fields.getState();
	}

	public void setState(String state) {
		this.fields.setState(state);
	}

	public String getAddressLine() {
		return this.fields.getAddressLine();
	}

	public void setAddressLine(String addressLine) {
		this.fields.setAddressLine(addressLine);
	}

	public String getAdditionalAddressLine() {
		return this.fields.getAdditionalAddressLine();
	}

	public void setAdditionalAddressLine(String additionalAddressLine) {
		this.fields.setAdditionalAddressLine(additionalAddressLine);
	}

	/**
	 * The copy gets an empty description and no geo location.
	 */
	public GeographicAddress createCopy() {
		GeographicAddress copy = new GeographicAddress(
				getType(), 
				getAddressLine(), 
				getPost(),
				getCountry(),
				getState(), 
				"",
				getAdditionalAddressLine());
		// Municipality is not a constructor parameter, so it is copied separately after
		// construction.
		copy.setMunicipality(getMunicipality());
		return copy;
	}

	@Override
	public String toString() {
		return super.toString() + " fullAddress=" + getFullAddress();
	}

	public String getFullAddress() {
		return this.fields.getFullAddress();
	}

	public String getFullAddress(boolean addCountryIfEqualAsCurrentCountry) {
		return this.fields.getFullAddress(addCountryIfEqualAsCurrentCountry);
	}

	public GeographicAddressFields getFields() {
		return fields;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Null is rejected because the description column is not optional; pass an empty string to
	 * mean no description.
	 */
	public void setDescription(String description) {
		if (description == null) {
			throw new NullPointerException("Description should not be null!");
		}
		this.description = description;
	}

	public boolean isEmpty() {
		return this.fields.isEmpty();
	}

	public void setLocation(GeoLocation location) {
		this.geoLocation = location;
	}

	public GeoLocation getLocation() {
		return this.geoLocation;
	}
}
