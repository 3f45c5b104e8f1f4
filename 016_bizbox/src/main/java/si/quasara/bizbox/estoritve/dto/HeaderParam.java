/*
 * A name and value pair that Jackson writes from its fields.
 */
package si.quasara.bizbox.estoritve.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One named value of an envelope header.
 *
 */
@JsonAutoDetect(fieldVisibility =  JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class HeaderParam {
    @JsonProperty("name")
    private String name;

    @JsonProperty("value")
    private String value;

    /**
     * The no-argument constructor lets Jackson create an instance when reading JSON and then fill
     * the fields directly.
     */
    public HeaderParam() {
    }

    /**
     * Neither value is checked, so a null name or value is posted as JSON null.
     */
    public HeaderParam(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
