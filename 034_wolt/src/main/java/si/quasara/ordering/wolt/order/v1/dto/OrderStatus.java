/*
 * Maps the lifecycle status strings of a v1 order to constants; each JSON name is the lowercase
 * form of its constant.
 */
package si.quasara.ordering.wolt.order.v1.dto;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;
import com.fasterxml.jackson.annotation.JsonProperty;

public enum OrderStatus {

    @JsonProperty("received") RECEIVED,
    @JsonProperty("fetched") FETCHED,
    @JsonProperty("acknowledged") ACKNOWLEDGED,

    @JsonProperty("production") PRODUCTION,
    @JsonProperty("ready") READY,
    @JsonProperty("delivered") DELIVERED,
    @JsonProperty("rejected") REJECTED,
    @JsonProperty("refunded") REFUNDED,
    /**
     * The fallback takes effect only if READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE is enabled.
     */
    @JsonEnumDefaultValue UNKNOWN, // Default value for unknown enum types from Wolt's API

}
