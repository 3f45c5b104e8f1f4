/*
 * Binds the v1 pre-order status string, waiting or confirmed, to a constant, else UNKNOWN.
 */
package si.quasara.ordering.wolt.order.v1.dto;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;
import com.fasterxml.jackson.annotation.JsonProperty;

public enum PreOrderStatus {

    @JsonProperty("waiting") WAITING,
    @JsonProperty("confirmed") CONFIRMED,
    @JsonEnumDefaultValue UNKNOWN,

}
