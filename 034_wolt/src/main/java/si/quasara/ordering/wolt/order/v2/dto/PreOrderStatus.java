/*
 * Maps the pre-order status strings waiting and confirmed to constants, with UNKNOWN as the
 * default-value fallback for others.
 */
package si.quasara.ordering.wolt.order.v2.dto;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;
import com.fasterxml.jackson.annotation.JsonProperty;

public enum PreOrderStatus {
    @JsonProperty(value = "waiting")
    WAITING,
    @JsonProperty(value = "confirmed")
    CONFIRMED,
    @JsonEnumDefaultValue UNKNOWN
}
