/*
 * Serializes each constant as its code, "Y" for YES and "N" for NO, through the @JsonValue getter.
 */
package si.quasara.rentlio.service.v1.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum YesNo {

    YES("Y"),
    NO("N");

    private final String code;

    @JsonCreator
    YesNo(String code) {
        this.code = code;
    }

    @JsonValue
    public String getCode() {
        return code;
    }
}
