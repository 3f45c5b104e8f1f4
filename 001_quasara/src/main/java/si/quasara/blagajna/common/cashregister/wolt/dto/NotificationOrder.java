/*
 * Holds one order entry read from a JSON notification: its id, venue id, resource URL and status.
 * Jackson fills the private fields directly, because field visibility is ANY and getter and setter
 * detection is off. Any JSON keys without a matching field are skipped.
 */
package si.quasara.blagajna.common.cashregister.wolt.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationOrder {

    @JsonProperty("id")
    private String id;

    @JsonProperty("venue_id")
    private String venueId;

    @JsonProperty("resource_url")
    private String resourceUrl;

    @JsonProperty("status")
    private NotificationOrderStatus status;

    public String getId() {
        return id;
    }

    public String getVenueId() {
        return venueId;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public NotificationOrderStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // Any field that was absent from the JSON prints as "null".
        return "order.id: " + id + ", order.status: " + status + ", order.venueId: " + venueId + ", order.resourceUrl: " + resourceUrl;
    }
}
