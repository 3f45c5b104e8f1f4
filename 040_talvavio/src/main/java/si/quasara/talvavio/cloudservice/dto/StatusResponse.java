/*
 * Reply that carries only a Status string; getStatus derives the enum from the numeric part before
 * the colon.
 */
package si.quasara.talvavio.cloudservice.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class StatusResponse {
    @JsonProperty("Status")
    private String statusText;

    public String getStatusText() {
        return statusText;
    }

    /**
     * Trace: "100:OK" splits into two parts and gives OK. A text with no colon or with two colons,
     * a null, or a non-number before the colon (which the empty catch swallows) all end as
     * UNKNOWN.
     */
    public ResponseStatus getStatus() {
        if (statusText != null) {
            try {
                final String[] parts = statusText.split(":");
                if (parts.length == 2) {
                    return ResponseStatus.forCode(Integer.parseInt(parts[0]));
                }
            } catch (Exception ex) {}
        }
        return ResponseStatus.UNKNOWN;
    }
}
