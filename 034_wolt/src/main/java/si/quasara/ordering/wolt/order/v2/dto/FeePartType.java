/*
 * Maps v2 fee part type strings to constants; each JSON name is the constant name in lowercase
 * with a type_ prefix, so type_service_fee becomes SERVICE_FEE. Unlisted names fall back to
 * UNKNOWN when that feature is enabled.
 */
package si.quasara.ordering.wolt.order.v2.dto;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;
import com.fasterxml.jackson.annotation.JsonProperty;

public enum FeePartType {

    @JsonProperty("type_base_delivery") BASE_DELIVERY,
    @JsonProperty("type_service_fee") SERVICE_FEE,
    @JsonProperty("type_delivery_distance_extra") DELIVERY_DISTANCE_EXTRA,
    @JsonProperty("type_small_order_surcharge") SMALL_ORDER_SURCHARGE,
    @JsonProperty("type_venue_campaign_surcharge") VENUE_CAMPAIGN_SURCHARGE,
    @JsonProperty("type_discount_delivery") DISCOUNT_DELIVERY,
    @JsonProperty("type_priority_delivery_fee") PRIORITY_DELIVERY_FEE,
    @JsonEnumDefaultValue UNKNOWN,

}
