/*
 * Maps the item type strings of an order payload to constants. An unlisted string maps to UNKNOWN
 * only when the ObjectMapper enables READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE; otherwise
 * deserialization fails.
 */
package si.quasara.ordering.wolt.order.v2.dto;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;
import com.fasterxml.jackson.annotation.JsonProperty;

public enum ItemType {
    @JsonProperty(value = "order-item")
    ORDER_ITEM,
    @JsonProperty(value = "order-item-with-price-breakdown")
    ORDER_ITEM_WITH_PRICE_BREAKDOWN,
    @JsonProperty(value = "order-retail-item")
    ORDER_RETAIL_ITEM,
    @JsonProperty(value = "order-retail-item-with-price-breakdown")
    ORDER_RETAIL_ITEM_WITH_PRICE_BREAKDOWN,
    @JsonEnumDefaultValue UNKNOWN
}
