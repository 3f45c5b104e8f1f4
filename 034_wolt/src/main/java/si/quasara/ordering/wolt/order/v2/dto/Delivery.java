/*
 * Describes how an order reaches the customer: a type read into the DeliveryType enum and, for
 * some orders, a Location whose formatted address can be read.
 */
package si.quasara.ordering.wolt.order.v2.dto;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(fieldVisibility = ANY, getterVisibility = NONE, setterVisibility = NONE, isGetterVisibility = NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Delivery {

    /**
     * The test maps the JSON value takeaway to DeliveryType.TAKEAWAY; a missing type leaves the
     * field null.
     */
    @JsonProperty(value = "type")
    private DeliveryType type;

    /**
     * Set only when the venue delivers the order itself.
     */
    @JsonProperty(value = "location")
    private Location location;

    public DeliveryType getType() {
        return type;
    }

    /**
     * Callers must check for null, because orders that carry no location leave this field unset.
     */
    public Location getLocation() {
        return location;
    }
}
