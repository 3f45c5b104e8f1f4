package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;
import com.velneria.timapi.protocol.TimeDate;

/**
 * Structure for used billing or delivery address.
 */
public class DeliveryAddress extends SaferpayContainer {
	/**
	 * Constructor.
	 */
	public DeliveryAddress() {
	}
	
	/**
	 * Copy constructor.
	 */
	public DeliveryAddress(DeliveryAddress p) {
		// Strings are immutable, but m_DateOfBirth is a TimeDate whose reference is shared, so the
		// source and the copy hold the same TimeDate instance.
		super(p);
		m_FirstName = p.m_FirstName;
		m_LastName = p.m_LastName;
		m_DateOfBirth = p.m_DateOfBirth;
		m_Company = p.m_Company;
		m_Gender = p.m_Gender;
		m_LegalForm = p.m_LegalForm;
		m_Street = p.m_Street;
		m_Street2 = p.m_Street2;
		m_Zip = p.m_Zip;
		m_City = p.m_City;
		m_CountrySubdivisionCode = p.m_CountrySubdivisionCode;
		m_CountryCode = p.m_CountryCode;
		m_Phone = p.m_Phone;
		m_Email = p.m_Email;
	}
	
	/**
	 * Constructor to read data from a JSON node.
	 * 
	 * @param src The source node.
	 */
	public DeliveryAddress(JsonNode src) {
		// Every address field is optional. Each child is read only when present, so a partial
		// address leaves the other members null.
		if (jsonHasChild(src, "FirstName"))
			m_FirstName = (String)jsonGetChild(src, "FirstName").getValue();
		if (jsonHasChild(src, "LastName"))
			m_LastName = (String)jsonGetChild(src, "LastName").getValue();
		// Parsed with the pattern "yyyy-MM-dd". toJsonNode formats with the same pattern, so a
		// value read here is written back in the same textual form. Changing one pattern without
		// the other breaks the round trip.
		if (jsonHasChild(src, "DateOfBirth"))
			m_DateOfBirth = new TimeDate("yyyy-MM-dd", (String)jsonGetChild(src, "DateOfBirth").getValue());
		if (jsonHasChild(src, "Company"))
			m_Company = (String)jsonGetChild(src, "Company").getValue();
		// Stored as a free string. Nothing here checks it against "MALE" or "FEMALE".
		if (jsonHasChild(src, "Gender"))
			m_Gender = (String)jsonGetChild(src, "Gender").getValue();
		if (jsonHasChild(src, "LegalForm"))
			m_LegalForm = (String)jsonGetChild(src, "LegalForm").getValue();
		if (jsonHasChild(src, "Street"))
			m_Street = (String)jsonGetChild(src, "Street").getValue();
		if (jsonHasChild(src, "Street2"))
			m_Street2 = (String)jsonGetChild(src, "Street2").getValue();
		if (jsonHasChild(src, "Zip"))
			m_Zip = (String)jsonGetChild(src, "Zip").getValue();
		if (jsonHasChild(src, "City"))
			m_City = (String)jsonGetChild(src, "City").getValue();
		// Kept whole, including the country prefix and separator, as in 'US-NJ'. It is not split
		// and not checked against CountryCode.
		if (jsonHasChild(src, "CountrySubdivisionCode"))
			m_CountrySubdivisionCode = (String)jsonGetChild(src, "CountrySubdivisionCode").getValue();
		// Stored as received, with no length check and no case normalisation.
		if (jsonHasChild(src, "CountryCode"))
			m_CountryCode = (String)jsonGetChild(src, "CountryCode").getValue();
		if (jsonHasChild(src, "Phone"))
			m_Phone = (String)jsonGetChild(src, "Phone").getValue();
		if (jsonHasChild(src, "Email"))
			m_Email = (String)jsonGetChild(src, "Email").getValue();
	}

	/**
	 * Returns customer's first name.
	 */
	public String getFirstName() {
		return m_FirstName;
	}

	/**
	 * Sets customer's first name.
	 * 
	 * @param p The customer's first name.
	 */
	public void setFirstName(String p) {
		m_FirstName = p;
	}

	/**
	 * Returns customer's last name.
	 */
	public String getLastName() {
		return m_LastName;
	}

	/**
	 * Sets customer's last name.
	 * 
	 * @param p The customer's last name.
	 */
	public void setLastName(String p) {
		m_LastName = p;
	}

	/**
	 * Returns customer's birth date in format "YYYY-MM-DD".
	 */
	public TimeDate getDateOfBirth() {
		// Returns the stored TimeDate instance itself, not a copy.
		return m_DateOfBirth;
	}

	/**
	 * Sets customer's birth date in format "YYYY-MM-DD".
	 * 
	 * @param p The customer's birth date in format "YYYY-MM-DD".
	 */
	public void setDateOfBirth(TimeDate p) {
		// Stores the caller's TimeDate reference. A null argument removes DateOfBirth from the
		// JSON output.
		m_DateOfBirth = p;
	}

	/**
	 * Returns company name.
	 */
	public String getCompany() {
		return m_Company;
	}

	/**
	 * Sets company name.
	 * 
	 * @param p The company name.
	 */
	public void setCompany(String p) {
		m_Company = p;
	}

	/**
	 * Returns gender, which can be either "MALE" or "FEMALE".
	 */
	public String getGender() {
		return m_Gender;
	}

	/**
	 * Sets gender, which can be either "MALE" or "FEMALE".
	 * 
	 * @param p The gender, which can be either "MALE" or "FEMALE".
	 */
	public void setGender(String p) {
		// The value is not restricted to "MALE" or "FEMALE", and null is accepted.
		m_Gender = p;
	}

	/**
	 * Returns legal form of the company, which will be passed as is to the
	 * fraud risk scoring system of the acquirer and is ignored otherwise.
	 */
	public String getLegalForm() {
		return m_LegalForm;
	}

	/**
	 * Sets legal form of the company, which will be passed as is to the fraud
	 * risk scoring system of the acquirer and is ignored otherwise.
	 * 
	 * @param p The legal form of the company, which will be passed as is to the
	 *            fraud risk scoring system of the acquirer and is ignored
	 *            otherwise.
	 */
	public void setLegalForm(String p) {
		m_LegalForm = p;
	}

	/**
	 * Returns street name and house number.
	 */
	public String getStreet() {
		return m_Street;
	}

	/**
	 * Sets street name and house number.
	 * 
	 * @param p The street name and house number.
	 */
	public void setStreet(String p) {
		m_Street = p;
	}

	/**
	 * Returns address line 2.
	 */
	public String getStreet2() {
		return m_Street2;
	}

	/**
	 * Sets address line 2.
	 * 
	 * @param p The address line 2.
	 */
	public void setStreet2(String p) {
		m_Street2 = p;
	}

	/**
	 * Returns zip or postal code.
	 */
	public String getZip() {
		return m_Zip;
	}

	/**
	 * Sets zip or postal code.
	 * 
	 * @param p The zip or postal code.
	 */
	public void setZip(String p) {
		m_Zip = p;
	}

	/**
	 * Returns city name.
	 */
	public String getCity() {
		return m_City;
	}

	/**
	 * Sets city name.
	 * 
	 * @param p The city name.
	 */
	public void setCity(String p) {
		m_City = p;
	}

	/**
	 * Returns ISO 2 digit country subdivision code (state/canton/province/region)
	 * including the ISO-3166-2 2-letter country code and separation characters.
	 * (e.g. 'US-NJ').
	 */
	public String getCountrySubdivisionCode() {
		return m_CountrySubdivisionCode;
	}

	/**
	 * Sets ISO 2 digit country subdivision code (state/canton/province/region)
	 * including the ISO-3166-2 2-letter country code and separation characters.
	 * (e.g. 'US-NJ').
	 * 
	 * @param p The ISO 2 digit country subdivision code (state/canton/province/region)
	 * including the ISO-3166-2 2-letter country code and separation characters.
	 * (e.g. 'US-NJ').
	 */
	public void setCountrySubdivisionCode(String p) {
		// Stored without any format check.
		m_CountrySubdivisionCode = p;
	}

	/**
	 * Returns ISO 2 digit country code (e.g. 'CH').
	 */
	public String getCountryCode() {
		return m_CountryCode;
	}

	/**
	 * Sets ISO 2 digit country code (e.g. 'CH').
	 * 
	 * @param p The ISO 2 digit country code (e.g. 'CH').
	 */
	public void setCountryCode(String p) {
		m_CountryCode = p;
	}

	/**
	 * Returns phone number.
	 */
	public String getPhone() {
		return m_Phone;
	}

	/**
	 * Sets phone number.
	 * 
	 * @param p The phone number.
	 */
	public void setPhone(String p) {
		m_Phone = p;
	}

	/**
	 * Returns customer's email address.
	 */
	public String getEmail() {
		return m_Email;
	}

	/**
	 * Sets customer's email address.
	 * 
	 * @param p The customer's email address.
	 */
	public void setEmail(String p) {
		m_Email = p;
	}

	/*
	 * Declarations for member variables.
	 */

	// %if DeliveryAddress.FirstName
	private String  m_FirstName = null;
	// %end
	// %if DeliveryAddress.LastName
	private String  m_LastName = null;
	// %end
	// %if DeliveryAddress.DateOfBirth
	private TimeDate m_DateOfBirth = null;
	// %end
	// %if DeliveryAddress.Company
	private String  m_Company = null;
	// %end
	// %if DeliveryAddress.Gender
	private String  m_Gender = null;
	// %end
	// %if DeliveryAddress.LegalForm
	private String  m_LegalForm = null;
	// %end
	// %if DeliveryAddress.Street
	private String  m_Street = null;
	// %end
	// %if DeliveryAddress.Street2
	private String  m_Street2 = null;
	// %end
	// %if DeliveryAddress.Zip
	private String  m_Zip = null;
	// %end
	// %if DeliveryAddress.City
	private String  m_City = null;
	// %end
	// %if DeliveryAddress.CountrySubdivisionCode
	private String  m_CountrySubdivisionCode = null;
	// %end
	// %if DeliveryAddress.CountryCode
	private String  m_CountryCode = null;
	// %end
	// %if DeliveryAddress.Phone
	private String  m_Phone = null;
	// %end
	// %if DeliveryAddress.Email
	private String  m_Email = null;
	// %end


	/**
	 * Converts the structure into a JSON tree node.
	 * 
	 * @return The resulting JSON tree node.
	 */
	public JsonNode toJsonNode() {
		// Each member is added only when non-null. An address with nothing set therefore produces
		// an empty "DeliveryAddress" node, and any unset field is absent rather than null.
		JsonNode dst = new JsonNode("DeliveryAddress");

		// %if DeliveryAddress.FirstName
		if (m_FirstName != null)
			jsonAddChild(dst, "FirstName", m_FirstName);
		// %end
		// %if DeliveryAddress.LastName
		if (m_LastName != null)
			jsonAddChild(dst, "LastName", m_LastName);
		// %end
		// %if DeliveryAddress.DateOfBirth
		if (m_DateOfBirth != null)
			jsonAddChild(dst, "DateOfBirth", m_DateOfBirth.format("yyyy-MM-dd"));
		// %end
		// %if DeliveryAddress.Company
		if (m_Company != null)
			jsonAddChild(dst, "Company", m_Company);
		// %end
		// %if DeliveryAddress.Gender
		if (m_Gender != null)
			jsonAddChild(dst, "Gender", m_Gender);
		// %end
		// %if DeliveryAddress.LegalForm
		if (m_LegalForm != null)
			jsonAddChild(dst, "LegalForm", m_LegalForm);
		// %end
		// %if DeliveryAddress.Street
		if (m_Street != null)
			jsonAddChild(dst, "Street", m_Street);
		// %end
		// %if DeliveryAddress.Street2
		if (m_Street2 != null)
			jsonAddChild(dst, "Street2", m_Street2);
		// %end
		// %if DeliveryAddress.Zip
		if (m_Zip != null)
			jsonAddChild(dst, "Zip", m_Zip);
		// %end
		// %if DeliveryAddress.City
		if (m_City != null)
			jsonAddChild(dst, "City", m_City);
		// %end
		// %if DeliveryAddress.CountrySubdivisionCode
		if (m_CountrySubdivisionCode != null)
			jsonAddChild(dst, "CountrySubdivisionCode", m_CountrySubdivisionCode);
		// %end
		// %if DeliveryAddress.CountryCode
		if (m_CountryCode != null)
			jsonAddChild(dst, "CountryCode", m_CountryCode);
		// %end
		// %if DeliveryAddress.Phone
		if (m_Phone != null)
			jsonAddChild(dst, "Phone", m_Phone);
		// %end
		// %if DeliveryAddress.Email
		if (m_Email != null)
			jsonAddChild(dst, "Email", m_Email);
		// %end

		return dst;
	}
}
