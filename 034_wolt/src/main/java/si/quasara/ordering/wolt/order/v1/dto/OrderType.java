/*
 * Binds the v1 order type string, instant or preorder, to a constant, else UNKNOWN.
 */
package si.quasara.ordering.wolt.order.v1.dto;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;
import com.fasterxml.jackson.annotation.JsonProperty;

public enum OrderType {

    @JsonProperty("instant") INSTANT,
    @JsonProperty("preorder") PREORDER,
    @JsonEnumDefaultValue UNKNOWN,

}
