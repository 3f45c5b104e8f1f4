/*
 * Wraps notes for OpalClient.sendInternalDeliveryNotes, which answers with an array of
 * DocumentBKResponseResult.
 */
package si.quasara.opal.dto;

import java.util.List;

/**
 * Internal delivery notes sent to Opal in one request.
 */
public class DocumentBKRequest {

    /**
     * Null until it is set, because there is no default list.
     */
    private List<DocumentBK> documents;

    public DocumentBKRequest() {
    }

    public DocumentBKRequest(List<DocumentBK> documents) {
        this.documents = documents;
    }

    public List<DocumentBK> getDocuments() {
        return documents;
    }

    public void setDocuments(List<DocumentBK> documents) {
        this.documents = documents;
    }
}
