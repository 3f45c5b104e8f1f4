/*
 * Lists the accepted document formats; the @JsonValue getter makes Jackson write each constant as
 * its code string, so PDF is written as "pdf" and ESLOG_2_0 as "ESLOG.2_0".
 */
package si.quasara.bizbox.estoritve.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Posted document format, serialized as its code.
 *
 */
public enum DocumentFormat {

    ESLOG_2_0("ESLOG.2_0"),
    PDF("pdf");

    private String code;

    @JsonCreator
    DocumentFormat(String code) {
        this.code = code;
    }

    @JsonValue
    public String getCode() {
        return code;
    }

}
