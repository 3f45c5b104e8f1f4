package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;
import com.velneria.timapi.protocol.TimeDate;

/**
 * Billing address container in which every field is optional. An instance with nothing set
 * serializes to a "BillingAddress" node with no children.
 */
public class BillingAddress extends SaferpayContainer
{
    /**
     * Constructor.
     */
    public BillingAddress()
    {
        // empty
    }

    /**
     * Copy-Constructor.
     *
     * @param src The billing address which is to be copied.
     */
    public BillingAddress(final BillingAddress src)
    {
        // Base-class state is copied first, then every field.
        super(src);
        // copy fields
        m_FirstName = src.m_FirstName;
        m_LastName = src.m_LastName;
        // The copy and the source hold the same TimeDate instance. The String fields, by contrast,
        // are immutable, so sharing them is harmless.
        m_DateOfBirth = src.m_DateOfBirth;
        m_Company = src.m_Company;
        m_Gender = src.m_Gender;
        m_LegalForm = src.m_LegalForm;
        m_Street = src.m_Street;
        m_Street2 = src.m_Street2;
        m_Zip = src.m_Zip;
        m_City = src.m_City;
        m_CountrySubdivisionCode = src.m_CountrySubdivisionCode;
        m_CountryCode = src.m_CountryCode;
        m_Phone = src.m_Phone;
        m_Email = src.m_Email;
    }

    /**
     * Constructor for building a billing address based on a JSON node.
     *
     * @param parentNode The parent JSON node.
     */
    public BillingAddress(final JsonNode parentNode)
    {
        // load optional elements
        if (jsonHasChild(parentNode, "FirstName"))
        {
            // Each child is read only if present. A missing child leaves its field null, and no
            // field is required.
            m_FirstName = (String) jsonGetChild(parentNode, "FirstName").getValue();
        }
        if (jsonHasChild(parentNode, "LastName"))
        {
            m_LastName = (String) jsonGetChild(parentNode, "LastName").getValue();
        }
        if (jsonHasChild(parentNode, "DateOfBirth"))
        {
            // DateOfBirth is parsed with the pattern "yyyy-MM-dd", for example "1980-04-15".
            // toJsonNode formats with the same pattern; changing one without the other breaks the
            // round trip.
            m_DateOfBirth = new TimeDate("yyyy-MM-dd", (String) jsonGetChild(parentNode, "DateOfBirth").getValue());
        }
        if (jsonHasChild(parentNode, "Company"))
        {
            m_Company = (String) jsonGetChild(parentNode, "Company").getValue();
        }
        if (jsonHasChild(parentNode, "Gender"))
        {
            m_Gender = (String) jsonGetChild(parentNode, "Gender").getValue();
        }
        if (jsonHasChild(parentNode, "LegalForm"))
        {
            m_LegalForm = (String) jsonGetChild(parentNode, "LegalForm").getValue();
        }
        if (jsonHasChild(parentNode, "Street"))
        {
            m_Street = (String) jsonGetChild(parentNode, "Street").getValue();
        }
        if (jsonHasChild(parentNode, "Street2"))
        {
            m_Street2 = (String) jsonGetChild(parentNode, "Street2").getValue();
        }
        if (jsonHasChild(parentNode, "Zip"))
        {
            m_Zip = (String) jsonGetChild(parentNode, "Zip").getValue();
        }
        if (jsonHasChild(parentNode, "City"))
        {
            m_City = (String) jsonGetChild(parentNode, "City").getValue();
        }
        if (jsonHasChild(parentNode, "CountrySubdivisionCode"))
        {
            // CountrySubdivisionCode and CountryCode are separate children. One may be present
            // without the other.
            m_CountrySubdivisionCode = (String) jsonGetChild(parentNode, "CountrySubdivisionCode").getValue();
        }
        if (jsonHasChild(parentNode, "CountryCode"))
        {
            m_CountryCode = (String) jsonGetChild(parentNode, "CountryCode").getValue();
        }
        if (jsonHasChild(parentNode, "Phone"))
        {
            m_Phone = (String) jsonGetChild(parentNode, "Phone").getValue();
        }
        if (jsonHasChild(parentNode, "Email"))
        {
            m_Email = (String) jsonGetChild(parentNode, "Email").getValue();
        }
    }

    /**
     * @return the birth date.
     */
    public TimeDate getDateOfBirth()
    {
        // Returns the stored TimeDate instance itself, not a copy.
        return m_DateOfBirth;
    }

    /**
     * @param dateOfBirth the birth date to set
     */
    public void setDateOfBirth(final TimeDate dateOfBirth)
    {
        // Stores the given reference as is. Passing null removes DateOfBirth from the JSON output.
        m_DateOfBirth = dateOfBirth;
    }

    /**
     * @return the billing address's first name.
     */
    public String getFirstName()
    {
        return m_FirstName;
    }

    /**
     * @param firstName the first name to set
     */
    public void setFirstName(final String firstName)
    {
        m_FirstName = firstName;
    }

    /**
     * @return the billing address's last name.
     */
    public String getLastName()
    {
        return m_LastName;
    }

    /**
     * @param lastName the last name to set
     */
    public void setLastName(final String lastName)
    {
        m_LastName = lastName;
    }

    /**
     * @return the billing address's company.
     */
    public String getCompany()
    {
        return m_Company;
    }

    /**
     * @param company the company to set
     */
    public void setCompany(final String company)
    {
        m_Company = company;
    }

    /**
     * @return the gender.
     */
    public String getGender()
    {
        return m_Gender;
    }

    /**
     * @param gender the gender to set
     */
    public void setGender(final String gender)
    {
        m_Gender = gender;
    }

    /**
     * @return the legal form.
     */
    public String getLegalForm()
    {
        return m_LegalForm;
    }

    /**
     * @param legalForm the legal form to set
     */
    public void setLegalForm(final String legalForm)
    {
        m_LegalForm = legalForm;
    }

    /**
     * @return the billing address's street.
     */
    public String getStreet()
    {
        return m_Street;
    }

    /**
     * @param street the street to set
     */
    public void setStreet(final String street)
    {
        m_Street = street;
    }

    /**
     * @return the billing address's second street.
     */
    public String getStreet2()
    {
        return m_Street2;
    }

    /**
     * @param street2 the second street to set
     */
    public void setStreet2(final String street2)
    {
        m_Street2 = street2;
    }

    /**
     * @return the billing address's ZIP.
     */
    public String getZip()
    {
        return m_Zip;
    }

    /**
     * @param zip the ZIP to set
     */
    public void setZip(final String zip)
    {
        m_Zip = zip;
    }

    /**
     * @return the billing address's city.
     */
    public String getCity()
    {
        return m_City;
    }

    /**
     * @param city the city to set
     */
    public void setCity(final String city)
    {
        m_City = city;
    }

    /**
     * @return the billing address's country subdivision code.
     */
    public String getCountrySubdivisionCode()
    {
        return m_CountrySubdivisionCode;
    }

    /**
     * @param countrySubdivisionCode The country subdivision code.
     */
    public void setCountrySubdivisionCode(final String countrySubdivisionCode)
    {
        m_CountrySubdivisionCode = countrySubdivisionCode;
    }

    /**
     * @return the billing address's country code
     */
    public String getCountryCode()
    {
        return m_CountryCode;
    }

    /**
     * @param code the country code to set
     */
    public void setCountryCode(final String code)
    {
        m_CountryCode = code;
    }

    /**
     * @return the billing address's phone number.
     */
    public String getPhone()
    {
        return m_Phone;
    }

    /**
     * @param phone the phone number to set
     */
    public void setPhone(final String phone)
    {
        m_Phone = phone;
    }

    /**
     * @return the billing address's email address.
     */
    public String getEmail()
    {
        return m_Email;
    }

    /**
     * @param email the email address to set
     */
    public void setEmail(final String email)
    {
        m_Email = email;
    }

    /**
     * Each field is added only when non-null, in a fixed order that matches the JSON constructor.
     * This keeps absent fields absent after a parse and serialize round trip.
     */
    @Override
    public JsonNode toJsonNode()
    {
        // build JSON node
        final JsonNode rootNode = new JsonNode("BillingAddress");
        // add properties
        if (m_FirstName != null)
        {
            jsonAddChild(rootNode, "FirstName", m_FirstName);
        }
        if (m_LastName != null)
        {
            jsonAddChild(rootNode, "LastName", m_LastName);
        }
        if (m_DateOfBirth != null)
        {
            // The output must use the same "yyyy-MM-dd" pattern as parsing so that a round-tripped
            // date reads the same.
            jsonAddChild(rootNode, "DateOfBirth", m_DateOfBirth.format("yyyy-MM-dd"));
        }
        if (m_Company != null)
        {
            jsonAddChild(rootNode, "Company", m_Company);
        }
        if (m_Gender != null)
        {
            jsonAddChild(rootNode, "Gender", m_Gender);
        }
        if (m_LegalForm != null)
        {
            jsonAddChild(rootNode, "LegalForm", m_LegalForm);
        }
        if (m_Street != null)
        {
            jsonAddChild(rootNode, "Street", m_Street);
        }
        if (m_Street2 != null)
        {
            jsonAddChild(rootNode, "Street2", m_Street2);
        }
        if (m_Zip != null)
        {
            jsonAddChild(rootNode, "Zip", m_Zip);
        }
        if (m_City != null)
        {
            jsonAddChild(rootNode, "City", m_City);
        }
        if (m_CountrySubdivisionCode != null)
        {
            jsonAddChild(rootNode, "CountrySubdivisionCode", m_CountrySubdivisionCode);
        }
        if (m_CountryCode != null)
        {
            jsonAddChild(rootNode, "CountryCode", m_CountryCode);
        }
        if (m_Phone != null)
        {
            jsonAddChild(rootNode, "Phone", m_Phone);
        }
        // Email is the last optional child. The returned node holds only the fields that were set.
        if (m_Email != null)
        {
            jsonAddChild(rootNode, "Email", m_Email);
        }
        // return node
        return rootNode;
    }

    /** The User's first name. */
    private String m_FirstName = null;

    /** The User's last name. */
    private String m_LastName = null;

    /** The User's date of birth. Format: YYYY-MM-DD. */
    private TimeDate m_DateOfBirth = null;

    /** The User's company. */
    private String m_Company = null;

    /** The User's gender. */
    private String m_Gender = null;

    /** The User's legal form. */
    private String m_LegalForm = null;

    /** The User's street name. */
    private String m_Street = null;

    /** The User's street name (2nd line). */
    private String m_Street2 = null;

    /** The ZIP or postal code. */
    private String m_Zip = null;

    /** The User's city. */
    private String m_City = null;

    /** The User's country subdivision code. */
    private String m_CountrySubdivisionCode = null;

    /** The User's country code. */
    private String m_CountryCode = null;

    /** The User's phone number. */
    private String m_Phone = null;

    /** The User's email address. */
    private String m_Email = null;

}
