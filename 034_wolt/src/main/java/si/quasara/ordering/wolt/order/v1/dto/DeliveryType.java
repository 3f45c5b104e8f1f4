/*
 * Maps the v1 delivery type strings to constants; unmatched strings can fall back to UNKNOWN.
 */
package si.quasara.ordering.wolt.order.v1.dto;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;
import com.fasterxml.jackson.annotation.JsonProperty;

public enum DeliveryType {

    @JsonProperty("takeaway") TAKEAWAY,
    @JsonProperty("homedelivery") HOMEDELIVERY,
    @JsonProperty("eatin") EATIN,
    @JsonEnumDefaultValue UNKNOWN,

}
