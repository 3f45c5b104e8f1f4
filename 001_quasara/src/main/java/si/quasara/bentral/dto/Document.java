package si.quasara.bentral.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The reservation's document, known to the guest by its number.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Document {

    @JsonProperty("number")
    private String number;

    public String getNumber() {
        return number;
    }
}
