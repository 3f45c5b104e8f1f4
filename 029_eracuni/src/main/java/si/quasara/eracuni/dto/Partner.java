/*
 * Holds one partner record read from an XML response by Jackson. Values land directly in the
 * annotated private fields and are exposed only through getters. Elements without a matching field
 * are skipped rather than failing the parse.
 */
package si.quasara.eracuni.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Partner {

    @JacksonXmlProperty(localName = "partnerCode")
    private String partnerCode;

    @JacksonXmlProperty(localName = "companyName")
    private String companyName;

    @JacksonXmlProperty(localName = "companyType")
    private String companyType;

    @JacksonXmlProperty(localName = "taxNumber")
    private String taxNumber;

    @JacksonXmlProperty(localName = "vatID")
    private String vatID;

    @JacksonXmlProperty(localName = "vatRegistration")
    private String vatRegistration;

    /**
     * This list has no wrapper annotation, so the mapper's default list wrapping decides how it
     * appears in the XML.
     */
    @JacksonXmlProperty(localName = "Addresses")
    private List<Address> addresses;

    /**
     * The text is parsed month first, then day, then a four-digit year and a 24-hour time, read in
     * the CET zone. A value in any other layout fails to deserialize.
     */
    @JacksonXmlProperty(localName = "lastUpdateTimestamp")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "MM.dd.yyyy HH:mm:ss", timezone = "CET")
    private Date lastUpdateTimestamp;

    public String getCompanyName() {
        return companyName;
    }

    public String getPartnerCode() {
        return partnerCode;
    }

    public String getCompanyType() {
        return companyType;
    }

    public String getTaxNumber() {
        return taxNumber;
    }

    public String getVatID() {
        return vatID;
    }

    public String getVatRegistration() {
        return vatRegistration;
    }

    public List<Address> getAddresses() {
        return addresses;
    }

    public Date getLastUpdateTimestamp() {
        return lastUpdateTimestamp;
    }
}
