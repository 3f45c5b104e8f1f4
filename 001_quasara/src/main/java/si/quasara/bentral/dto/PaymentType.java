package si.quasara.bentral.dto;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Only advances are taken over as payments; every other part type is read as OTHER.
 */
public enum PaymentType {
    @JsonProperty("advance") ADVANCE,
    @JsonEnumDefaultValue OTHER
}
