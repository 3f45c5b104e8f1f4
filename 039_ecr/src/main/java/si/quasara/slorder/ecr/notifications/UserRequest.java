/*
 * Holds one user request of a given UserRequestType for a venue and service point, bound to JSON
 * through its fields with getter and setter detection off and unknown properties skipped. All five
 * fields carry a non-blank or non-null constraint, checked when the object is validated.
 */
package si.quasara.slorder.ecr.notifications;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.Date;

import lombok.Getter;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserRequest {

    @Getter
    @NotBlank
    private String id;

    @Getter
    @NotBlank
    private String venueId;

    /**
     * Must be non-null when validated, and names one of the three UserRequestType constants.
     */
    @Getter
    @NotNull
    private UserRequestType type;

    @Getter
    @NotBlank
    private String servicePointPosId;

    @Getter
    @NotNull
    private Date createdTimestamp;

    public UserRequest() {
    }

    public UserRequest(String id, String venueId, UserRequestType type, String servicePointPosId, Date createdTimestamp) {
        this.id = id;
        this.venueId = venueId;
        this.type = type;
        this.servicePointPosId = servicePointPosId;
        this.createdTimestamp = createdTimestamp;
    }
}
