/*
 * Reads a validity flag and its explanation from JSON into fields, and exposes them through
 * isValid and getMessage.
 */
package si.quasara.payment.platform.ecr.dto.v1;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ValidationResult
{
    /**
     * A missing valid field reads as false, so an empty response counts as not valid.
     */
    private boolean valid;
    /**
     * Tells why the terminal is not valid; empty when it is.
     */
    private String message;


    public boolean isValid()
    {
        return valid;
    }


    /**
     * May be null if message is absent from the JSON, so check isValid first.
     */
    public String getMessage()
    {
        return message;
    }
}
