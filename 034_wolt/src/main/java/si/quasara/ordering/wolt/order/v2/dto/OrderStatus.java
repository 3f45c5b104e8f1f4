/*
 * Maps the order status strings of the payload to constants. UNKNOWN is the fallback for other
 * strings only when the ObjectMapper enables READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE, and
 * serializing UNKNOWN writes its constant name.
 */
package si.quasara.ordering.wolt.order.v2.dto;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;
import com.fasterxml.jackson.annotation.JsonProperty;

public enum OrderStatus {
    @JsonProperty(value = "received")
    RECEIVED,
    @JsonProperty(value = "fetched")
    FETCHED,
    @JsonProperty(value = "acknowledged")
    ACKNOWLEDGED,
    @JsonProperty(value = "production")
    PRODUCTION,
    @JsonProperty(value = "ready")
    READY,
    @JsonProperty(value = "delivered")
    DELIVERED,
    @JsonProperty(value = "rejected")
    REJECTED,
    @JsonEnumDefaultValue UNKNOWN
}
