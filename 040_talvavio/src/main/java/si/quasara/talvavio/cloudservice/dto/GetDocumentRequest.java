/*
 * Jackson request body built from fields only, as getters and setters are hidden from detection;
 * the constructor hands action code "3", the client and the document id to the shared base.
 */
package si.quasara.talvavio.cloudservice.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Fetches one document with its CSV data; Action "3".
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class GetDocumentRequest extends AbstractDocumentRequest {

    public GetDocumentRequest(final RequestClient requestClient, final String documentId) {
        super("3", requestClient, documentId);
    }
}
