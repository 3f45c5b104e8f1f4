/*
 * Jackson request body built from fields only; the base class carries the action code "11", the
 * client and the document id, and this class adds the attribute object.
 */
package si.quasara.talvavio.cloudservice.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Sets the read status of one document; Action "11".
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class SubmitDocumentStatusRequest extends AbstractDocumentRequest {

    /**
     * Stored as the constructor receives it, without a null check or copy.
     */
    @JsonProperty("DocumentAttributes")
    private DocumentAttribute documentAttributes;

    public SubmitDocumentStatusRequest(final RequestClient requestClient, final String documentId, final DocumentAttribute documentAttributes) {
        super("11", requestClient, documentId);
        this.documentAttributes = documentAttributes;
    }
}
