/*
 * Holds one partner address as Jackson XML reads it. Each field is filled from the child element
 * named by its localName and can only be read through a getter, with no setters. All values are
 * strings, so a postal code keeps any leading zeros.
 */
package si.quasara.eracuni.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * One address of a partner; unknown elements are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Address {

    @JacksonXmlProperty(localName = "street")
    private String street;

    @JacksonXmlProperty(localName = "postalCode")
    private String postalCode;

    @JacksonXmlProperty(localName = "city")
    private String city;

    @JacksonXmlProperty(localName = "country")
    private String country;

    public String getStreet() {
        return street;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }
}
