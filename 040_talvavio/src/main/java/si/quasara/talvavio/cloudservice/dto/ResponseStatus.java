/*
 * Translates the numeric code at the start of a reply's status text into OK, ERROR or UNKNOWN.
 */
package si.quasara.talvavio.cloudservice.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

public enum ResponseStatus {
    OK(100),
    ERROR(101),
    UNKNOWN(0);

    private final int code;

    ResponseStatus(final int code) {
        this.code = code;
    }

    @JsonValue
    public int getCode() {
        return this.code;
    }

    /**
     * Matching is exact: 100 gives OK and 101 gives ERROR, and any other number, such as 102,
     * gives UNKNOWN.
     */
    @JsonCreator
    public static ResponseStatus forCode(final int code) {
        return Arrays.stream(ResponseStatus.values())
                .filter(v -> v.getCode() == code)
                .findFirst()
                .orElse(ResponseStatus.UNKNOWN);
    }
}
