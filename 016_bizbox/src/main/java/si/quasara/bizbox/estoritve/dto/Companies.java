/*
 * Holds the companies parsed from a JSON response under the key "company". Unknown keys are
 * ignored and the field is read directly.
 */
package si.quasara.bizbox.estoritve.dto;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Posted companies, each with its locations. A missing "company" key leaves the list null.
 *
 */
@JsonAutoDetect(fieldVisibility =  JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Companies {
    /**
     * The list stays null unless the response carries the key, so callers of getCompanies must
     * check for null.
     */
    @JsonProperty("company")
    private List<Company> companies = null;

    public List<Company> getCompanies() {
        return companies;
    }
}
