/*
 * Maps the delivery state strings of v1 order JSON to constants through @JsonProperty names.
 */
package si.quasara.ordering.wolt.order.v1.dto;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;
import com.fasterxml.jackson.annotation.JsonProperty;

public enum DeliveryStatus {

    @JsonProperty("none") NONE,
    @JsonProperty("estimated") ESTIMATED,
    @JsonProperty("assigned") ASSIGNED,
    @JsonProperty("courier_at_venue") COURIER_AT_VENUE,
    @JsonProperty("picked_up") PICKED_UP,
    @JsonProperty("courier_at_delivery_location") COURIER_AT_DELIVERY_LOCATION,
    @JsonProperty("drop_off_estimated") DROP_OFF_ESTIMATED,
    @JsonProperty("delivered") DELIVERED,
    /**
     * Chosen for unrecognized strings only when the mapper enables
     * READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE; otherwise such input fails deserialization.
     */
    @JsonEnumDefaultValue UNKNOWN,

}
