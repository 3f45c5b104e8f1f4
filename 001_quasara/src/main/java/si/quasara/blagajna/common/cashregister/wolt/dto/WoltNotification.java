package si.quasara.blagajna.common.cashregister.wolt.dto;

import java.util.Date;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A webhook notification from Wolt, as the broker hands it on. Like NotificationOrder, Jackson
 * uses the fields and skips unknown properties.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class WoltNotification {

    @JsonProperty("id")
    private String id;

    /**
     * "order.notification" for changes of an order.
     */
    @JsonProperty("type")
    private String type;

    @JsonProperty("order")
    private NotificationOrder order;

    @JsonProperty("created_at")
    private Date createdAt;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public NotificationOrder getOrder() {
        return order;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public String toString() {
        return "id: " + id + ", type: " + type + ", createdAt: " + createdAt + ", " + order;
    }
}
