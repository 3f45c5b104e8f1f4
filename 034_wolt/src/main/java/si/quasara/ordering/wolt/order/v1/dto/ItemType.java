/*
 * Binds v1 item type strings such as order-item to constants, with UNKNOWN as the fallback.
 */
package si.quasara.ordering.wolt.order.v1.dto;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;
import com.fasterxml.jackson.annotation.JsonProperty;

public enum ItemType {

    @JsonProperty("order-item") ORDER_ITEM,
    @JsonProperty("order-retail-item") ORDER_RETAIL_ITEM,
    @JsonEnumDefaultValue UNKNOWN,

}
