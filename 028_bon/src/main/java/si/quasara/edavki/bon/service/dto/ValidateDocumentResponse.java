/*
 * Result of a document validation call: a list of DocumentError entries plus counts per category
 * and a total. Jackson fills the fields directly and skips unknown keys.
 */
package si.quasara.edavki.bon.service.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ValidateDocumentResponse {

    /**
     * Null, not an empty list, when the response has no "errors" key.
     */
    @JsonProperty("errors")
    private List<DocumentError> errors;

    /**
     * The JSON keys differ from the field names. The counts are boxed, so a missing count reads as
     * null rather than zero, and callers must check for null before unboxing.
     */
    @JsonProperty("numberCritical")
    private Integer numberCriticalErrors;
    @JsonProperty("numberNonCritical")
    private Integer numberNonCriticalErrors;
    @JsonProperty("numberPrefilledMismatch")
    private Integer numberPrefilledMismatchErrors;
    @JsonProperty("totalNumber")
    private Integer totalErrors;

    public List<DocumentError> getErrors() {
        return errors;
    }

    public Integer getNumberCriticalErrors() {
        return numberCriticalErrors;
    }

    public Integer getNumberNonCriticalErrors() {
        return numberNonCriticalErrors;
    }

    public Integer getNumberPrefilledMismatchErrors() {
        return numberPrefilledMismatchErrors;
    }

    public Integer getTotalErrors() {
        return totalErrors;
    }

}
