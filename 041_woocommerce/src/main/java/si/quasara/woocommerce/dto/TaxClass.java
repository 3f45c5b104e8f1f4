/*
 * Lists product tax classes; each constant is serialized as its code through @JsonValue, e.g.
 * REDUCED_RATE as "reduced-rate".
 */
package si.quasara.woocommerce.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum TaxClass {

    DEFAULT(""), STANDARD("standard"), REDUCED_RATE("reduced-rate"), ZERO_RATE("zero-rate");

    private String code;

    @JsonCreator
    TaxClass(String code) {
        this.code = code;
    }

    @JsonValue
    public String getCode() {
        return code;
    }
}
