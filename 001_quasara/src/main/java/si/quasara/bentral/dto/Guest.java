package si.quasara.bentral.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The guest a reservation is made for, with the number of persons staying.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Guest {

    @JsonProperty("name")
    private String name;

    @JsonProperty("adults")
    private int adults;

    @JsonProperty("children")
    private int children;

    public String getName() {
        return name;
    }

    public int getAdults() {
        return adults;
    }

    public int getChildren() {
        return children;
    }
}
