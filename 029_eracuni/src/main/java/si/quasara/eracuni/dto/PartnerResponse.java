/*
 * Reads a partner-listing response: the status attribute comes from Response, and each Partner
 * element becomes one entry, with unknown elements ignored.
 */
package si.quasara.eracuni.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PartnerResponse extends Response {

    /**
     * Unwrapped, so repeated Partner elements sit directly under the root element, with no
     * enclosing list element.
     */
    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "Partner")
    private List<Partner> partners;

    public List<Partner> getPartners() {
        return partners;
    }

}
