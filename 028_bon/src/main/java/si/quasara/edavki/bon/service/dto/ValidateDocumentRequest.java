/*
 * Request body for validating a document, with the same two JSON keys as DepositDocumentRequest;
 * the constructor sets both, and only getters follow.
 */
package si.quasara.edavki.bon.service.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import si.quasara.edavki.bon.service.dto.document.Document;

/**
 * The document travels as base64-encoded XML under documentXml.
 */
public class ValidateDocumentRequest {

    /**
     * The custom serializer pair decides the text under documentXml, not Document's own fields.
     */
    @JsonProperty("documentXml")
    @JsonDeserialize(using = DocumentDeserializer.class)
    @JsonSerialize(using = DocumentSerializer.class)
    private Document document;

    @JsonProperty("ignoreNonCriticalErrors")
    private boolean ignoreNonCriticalErrors;

    public ValidateDocumentRequest(Document document, boolean ignoreNonCriticalErrors) {
        this.document = document;
        this.ignoreNonCriticalErrors = ignoreNonCriticalErrors;
    }

    public boolean isIgnoreNonCriticalErrors() {
        return ignoreNonCriticalErrors;
    }

    public Document getDocument() {
        return document;
    }
}
