/*
 * Holds the business premise data that FiscalServiceClient writes into a premise message, with
 * package-private getters for it. getChecksum hashes the same fields into a hex string, and
 * getValidFrom formats the start date on each call.
 */
package si.quasara.fiscalisation.cro;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import si.quasara.common.util.StringUtils;

/**
 * The data of a business premise registered with (or closed at) the fiscal service.
 */
public class OrganizationRegistrationRequest {
	private final String oib;
	private final String businessPremise;
	private final String street;
	private final String houseNumber;
	private final String houseNumberSuffix;
	private final String zipCode;
	private final String city;
	private final String municipality;
	private final String openingTime;
	private final Date validFrom;
	private final String softwareProviderOib;

	public OrganizationRegistrationRequest(String vatNumber, String businessPremise, String street, String houseNumber,
	                                       String houseNumberSuffix, String zipCode, String city, String municipality,
	                                       String openingTime, Date validFrom, String softwareProviderOib) {
		// Only the seller number is passed through StringUtils.extractDigits; the software
		// provider number is stored as given.
		this.oib = StringUtils.extractDigits(vatNumber);
		this.businessPremise = businessPremise;
		this.street = street;
		this.houseNumber = houseNumber;
		this.houseNumberSuffix = houseNumberSuffix;
		this.zipCode = zipCode;
		this.city = city;
		this.municipality = municipality;
		this.openingTime = openingTime;
		this.validFrom = validFrom;
		this.softwareProviderOib = softwareProviderOib;
	}

	/**
	 * Checksum (hex) of the premise data, without the date from which it applies, so that it only
	 * changes when the data does.
	 */
	public String getChecksum(String algorithm, String encoding) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// Fields are joined by |, and a null field is written as the text null by string
		// concatenation, so a null field and an empty one give different checksums.
		String data = oib + "|" + businessPremise + "|" + street + "|" + houseNumber + "|" + houseNumberSuffix + "|"
				+ zipCode + "|" + city + "|" + municipality + "|" + openingTime + "|" + softwareProviderOib;
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance(algorithm).digest(data.getBytes(encoding))) {
			// Each digest byte becomes two lowercase hex digits, for example byte -1 becomes ff,
			// so the result is twice as long as the digest.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	String getOib() {
		return oib;
	}

	String getBusinessPremise() {
		return businessPremise;
	}

	String getStreet() {
		return street;
	}

	String getHouseNumber() {
		return houseNumber;
	}

	String getHouseNumberSuffix() {
		return houseNumberSuffix;
	}

	String getZipCode() {
		return zipCode;
	}

	String getCity() {
		return city;
	}

	String getMunicipality() {
		return municipality;
	}

	String getOpeningTime() {
		return openingTime;
	}

	/**
	 * Formats the start date as two-digit day, two-digit month and four-digit year separated by
	 * dots.
	 */
	String getValidFrom() {
		return new SimpleDateFormat("dd.MM.yyyy").format(validFrom);
	}

	String getSoftwareProviderOib() {
		return softwareProviderOib;
	}
}
