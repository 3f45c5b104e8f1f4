/*
 * JSON body for depositing a void document. The document travels under "documentXml" as base64 XML
 * through VoidDocumentSerializer and is read back through VoidDocumentDeserializer. It comes with
 * a flag that asks the service to ignore non-critical errors.
 */
package si.quasara.edavki.bon.service.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import si.quasara.edavki.bon.service.dto.voiddocument.VoidDocument;

public class DepositVoidDocumentRequest {

    @JsonProperty("documentXml")
    @JsonDeserialize(using = VoidDocumentDeserializer.class)
    @JsonSerialize(using = VoidDocumentSerializer.class)
    private VoidDocument document;

    /**
     * When false, non-critical errors are not waived, so they count in the service's check.
     */
    @JsonProperty("ignoreNonCriticalErrors")
    private boolean ignoreNonCriticalErrors;

    public DepositVoidDocumentRequest(VoidDocument document, boolean ignoreNonCriticalErrors) {
        this.document = document;
        this.ignoreNonCriticalErrors = ignoreNonCriticalErrors;
    }

    public boolean isIgnoreNonCriticalErrors() {
        return ignoreNonCriticalErrors;
    }

    public VoidDocument getDocument() {
        return document;
    }
}
