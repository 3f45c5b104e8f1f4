/*
 * Error body returned by the service. Jackson binds the fields directly and skips unknown keys, so
 * any of the three values is null when its key is missing.
 */
package si.quasara.edavki.bon.service.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorResponse {
    @JsonProperty("additionalInfo")
    private String additionalInfo;
    @JsonProperty("errorCode")
    private String errorCode;
    @JsonProperty("statusCode")
    private Integer statusCode;

    /**
     * Jackson needs this no-argument constructor to create the object before filling the fields.
     */
    public ErrorResponse() {
    }

    /**
     * Builds an error that carries only a message; errorCode and statusCode stay null.
     */
    public ErrorResponse(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Integer getStatusCode() {
        return statusCode;
    }
}
