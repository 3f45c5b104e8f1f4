package si.quasara.bentral.dto;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An unknown type is read as a room.
 */
public enum UnitType {
    @JsonProperty("apartment") APARTMENT,
    @JsonProperty("house") HOUSE,
    @JsonProperty("room") @JsonEnumDefaultValue ROOM
}
