/*
 * Holds a company record read from JSON: Jackson binds the id, name, elocation key and list of
 * nested Location objects straight into the private fields, because field visibility is ANY and
 * getter, setter and is-getter detection are off. Unknown keys are skipped instead of failing.
 * There are no setters, so the values come only from deserialization, and the getters return them
 * as stored.
 */
package si.quasara.bizbox.estoritve.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Methods to get posted company data.
 *
 */
@JsonAutoDetect(fieldVisibility =  JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
        @JsonIgnoreProperties(ignoreUnknown = true)
public class Company {

     /**
      * The JSON key is singular "location" though it holds an array; the field stays null when the
      * key is absent.
      */
     @JsonProperty("location")
    private List<Location> locations = null;

     @JsonProperty("id")
         private String id;
     @JsonProperty("name")
        private String name;
     @JsonProperty("elocation")
         private String eLocation;

    /**
     * Get location instance list
     * @return List of locations
     */
    public List<Location> getLocations() {
        return locations;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String geteLocation() {
        return eLocation;
    }
}
