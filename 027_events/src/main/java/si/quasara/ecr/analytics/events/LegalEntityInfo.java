/*
 * Holds a legal entity's name and tax number, set once through the constructor and read through
 * getters; Jackson writes both under fixed keys.
 */
package si.quasara.ecr.analytics.events;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

/**
 * The legal entity that runs the ECR: its name and tax number.
 */
@JsonAutoDetect(fieldVisibility = ANY, getterVisibility = NONE, setterVisibility = NONE, isGetterVisibility = NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class LegalEntityInfo {

    @JsonProperty("name")
    private String name;

    /**
     * Kept as a string, so leading zeros survive; EcrEventTest expects it at
     * /legalEntityInfo/taxNumber.
     */
    @JsonProperty("taxNumber")
    private String taxNumber;

    /**
     * Order is name, then tax number; both are strings, so a swap still compiles.
     */
    public LegalEntityInfo(String name, String taxNumber) {
        this.name = name;
        this.taxNumber = taxNumber;
    }

    public String getName() {
        return this.name;
    }

    public String getTaxNumber() {
        return this.taxNumber;
    }

}
