package si.quasara.bentral.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * eTurizem's answer to a registration; the message is empty when the guest was registered.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GuestbookETurizemRegistrationResponse {

    @JsonProperty("message")
    private String message;

    public String getMessage() {
        return message;
    }
}
