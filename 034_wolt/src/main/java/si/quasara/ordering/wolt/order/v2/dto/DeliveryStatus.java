/*
 * Maps v2 delivery state strings to constants; unlike the v1 enum it has no assigned entry, so
 * that string resolves to UNKNOWN when the fallback feature is on.
 */
package si.quasara.ordering.wolt.order.v2.dto;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;
import com.fasterxml.jackson.annotation.JsonProperty;

public enum DeliveryStatus {

    @JsonProperty("none") NONE,
    @JsonProperty("estimated") ESTIMATED,
    @JsonProperty("courier_at_venue") COURIER_AT_VENUE,
    @JsonProperty("picked_up") PICKED_UP,
    @JsonProperty("courier_at_delivery_location") COURIER_AT_DELIVERY_LOCATION,
    @JsonProperty("drop_off_estimated") DROP_OFF_ESTIMATED,
    @JsonProperty("delivered") DELIVERED,

    @JsonEnumDefaultValue UNKNOWN,

}
