/*
 * Wraps invoice files for sendIssuedInvoices or sendReceivedInvoices, which return the service's
 * answer as raw text.
 */
package si.quasara.opal.dto;

import java.util.List;

/**
 * Invoice files sent to Opal in one request.
 */
public class DocumentFARequest {

    /**
     * Null until it is set through the constructor or the setter.
     */
    private List<DocumentFA> documents;

    public DocumentFARequest() {
    }

    public DocumentFARequest(List<DocumentFA> documents) {
        this.documents = documents;
    }

    public List<DocumentFA> getDocuments() {
        return documents;
    }

    public void setDocuments(List<DocumentFA> documents) {
        this.documents = documents;
    }
}
