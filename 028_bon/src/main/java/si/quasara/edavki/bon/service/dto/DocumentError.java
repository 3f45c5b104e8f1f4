/*
 * Read-only form of one validation finding as the service sends it, filled by Jackson from the
 * keys type and message, with other keys ignored.
 */
package si.quasara.edavki.bon.service.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One finding of the validation; type is the severity code that Severity.fromJsonValue reads.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentError {
    /**
     * A primitive int, so a missing type reads as 0.
     */
    @JsonProperty("type")
    private int type;
    @JsonProperty("message")
    private String message;

    public int getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
