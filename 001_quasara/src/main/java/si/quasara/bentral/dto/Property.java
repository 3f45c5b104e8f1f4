package si.quasara.bentral.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The property (house, hotel) a reservation belongs to; its guestbook is kept per property.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Property {

    @JsonProperty("id")
    private String id;

    public String getId() {
        return id;
    }
}
