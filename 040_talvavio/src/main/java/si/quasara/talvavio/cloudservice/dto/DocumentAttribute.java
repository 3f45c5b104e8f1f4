/*
 * Maps the numeric document-state codes in JSON to named states and back, with UNKNOWN for any
 * unrecognized number.
 */
package si.quasara.talvavio.cloudservice.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

public enum DocumentAttribute {
    ALL(-1),
    UNREAD(0),
    READ(1),
    ARCHIVED(2),
    UNKNOWN(999);

    private final int code;

    DocumentAttribute(final int code) {
        this.code = code;
    }

    @JsonValue
    public int getCode() {
        return this.code;
    }

    /**
     * Used by Jackson when reading; for example 1 gives READ, while 7 matches no constant and
     * gives UNKNOWN, which would be written back as 999.
     */
    @JsonCreator
    public static DocumentAttribute forCode(final int code) {
        return Arrays.stream(DocumentAttribute.values())
                .filter(v -> v.getCode() == code)
                .findFirst()
                .orElse(DocumentAttribute.UNKNOWN);
    }
}
