/*
 * Holds one order notification as a JSON data object. Jackson reads and writes the private fields
 * directly, because getter, setter and is-getter detection are turned off, and it skips unknown
 * properties. The Bean Validation annotations mark which fields must be non-blank or non-null when
 * the object is validated.
 */
package si.quasara.slorder.ecr.notifications;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderEvent {

    @Getter
    @NotBlank
    private String orderId;

    @Getter
    @NotBlank
    private String venueId;

    @Getter
    @NotBlank
    private String servicePointPosId;

    @Getter
    @NotNull
    private Date createdTimestamp;

    /**
     * Starts empty, so an event made by either constructor, or read from JSON with no items
     * property, has an empty list rather than null.
     */
    @Getter
    private List<OrderItem> items = new ArrayList<>();

    public OrderEvent() {
    }

    public OrderEvent(String orderId, String venueId, String servicePointPosId, Date createdTimestamp) {
        this.orderId = orderId;
        this.venueId = venueId;
        this.servicePointPosId = servicePointPosId;
        this.createdTimestamp = createdTimestamp;
    }
}
