/*
 * Base for requests about one existing document: it adds a DocumentId field to the action code and
 * client credentials supplied by its parent.
 */
package si.quasara.talvavio.cloudservice.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public abstract class AbstractDocumentRequest extends AbstractRequestWithAuthentication {
    /**
     * Kept as a String; the id is passed in at construction and has no setter.
     */
    @JsonProperty("DocumentId")
    private String documentId;

    public AbstractDocumentRequest(final String actionCode, final RequestClient requestClient, final String documentId) {
        super(actionCode, requestClient);
        this.documentId = documentId;
    }

    public String getDocumentId() {
        return documentId;
    }
}
