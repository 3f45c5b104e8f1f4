/*
 * Lists document types; through the @JsonValue getter Jackson writes INVOICE as its code "INVOIC"
 * instead of the constant name.
 */
package si.quasara.bizbox.estoritve.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Posted document type, serialized as its code.
 *
 */
public enum DocumentType {

    INVOICE("INVOIC");

    private String code;

    @JsonCreator
    DocumentType(String code) {
        this.code = code;
    }

    @JsonValue
    public String getCode() {
        return code;
    }

}
