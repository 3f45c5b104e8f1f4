/*
 * Maps the order type strings instant and preorder to constants, with UNKNOWN as the default-value
 * fallback.
 */
package si.quasara.ordering.wolt.order.v2.dto;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;
import com.fasterxml.jackson.annotation.JsonProperty;

public enum OrderType {
    @JsonProperty(value = "instant")
    INSTANT,
    @JsonProperty(value = "preorder")
    PREORDER,
    @JsonEnumDefaultValue UNKNOWN
}
