/*
 * Holds a business unit's name, set in the constructor and read through getName; there is no
 * setter.
 */
package si.quasara.ecr.analytics.events;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

/**
 * The organization unit (shop, restaurant) where the event happened.
 */
@JsonAutoDetect(fieldVisibility = ANY, getterVisibility = NONE, setterVisibility = NONE, isGetterVisibility = NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class BusinessUnitInfo {

    @JsonProperty("name")
    private String name;

    public BusinessUnitInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

}
