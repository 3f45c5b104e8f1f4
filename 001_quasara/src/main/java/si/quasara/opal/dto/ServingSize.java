package si.quasara.opal.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * How a product is served at the bar, sent by Opal as its code: "0" the base unit, "1" a glass of
 * wine, "2" a measure of spirits.
 */
public enum ServingSize {
    OSNOVNA_MERSKA_ENOTA("0"), MERICA_ZA_VINO("1"), MERICA_ZA_ZGANO_PIJACO("2");

    private final String code;

    ServingSize(String code) {
        this.code = code;
    }

    @JsonValue
    public String getCode() {
        return code;
    }

    @JsonCreator
    public static ServingSize fromCode(String code) {
        for (ServingSize servingSize : values()) {
            if (servingSize.code.equals(code)) {
                return servingSize;
            }
        }
        return OSNOVNA_MERSKA_ENOTA;
    }
}
