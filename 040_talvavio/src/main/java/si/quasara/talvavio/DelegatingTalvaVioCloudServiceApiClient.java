/*
 * Forwards each TalvaVioCloudServiceApiClient call, with the same arguments, to the client that
 * getDelegate returns, and passes back its result or its TalvaVioCloudApiException unchanged.
 * Every method calls getDelegate afresh, so a subclass chooses per call which client answers.
 */
package si.quasara.talvavio;

import java.util.Date;
import java.util.List;

import si.quasara.talvavio.cloudservice.dto.Document;
import si.quasara.talvavio.cloudservice.dto.DocumentAttribute;
import si.quasara.talvavio.cloudservice.dto.DocumentResponse;
import si.quasara.talvavio.cloudservice.dto.ListDocument;
import si.quasara.talvavio.cloudservice.dto.ResponseStatus;

/**
 * Holds no state of its own; a subclass supplies only getDelegate.
 */
public abstract class DelegatingTalvaVioCloudServiceApiClient implements TalvaVioCloudServiceApiClient {
    /**
     * Must not return null: every forwarding method dereferences the result at once, so null
     * surfaces as a NullPointerException rather than a TalvaVioCloudApiException.
     */
    protected abstract TalvaVioCloudServiceApiClient getDelegate();

    @Override
    public ResponseStatus getClientStatus() throws TalvaVioCloudApiException {
        return getDelegate().getClientStatus();
    }

    @Override
    public List<ListDocument> getDocumentList(Date fromDate, Date toDate, String customerVAT, boolean onlyUnread) throws TalvaVioCloudApiException {
        return getDelegate().getDocumentList(fromDate, toDate, customerVAT, onlyUnread);
    }

    @Override
    public Document getDocument(Long documentId) throws TalvaVioCloudApiException {
        return getDelegate().getDocument(documentId);
    }

    @Override
    public ResponseStatus setDocumentAttribute(Long documentId, DocumentAttribute documentAttribute) throws TalvaVioCloudApiException {
        return getDelegate().setDocumentAttribute(documentId, documentAttribute);
    }

    @Override
    public ResponseStatus setDocumentItemsCount(Long documentId, int itemsCount) throws TalvaVioCloudApiException {
        return getDelegate().setDocumentItemsCount(documentId, itemsCount);
    }

    @Override
    public DocumentResponse sendDocument(Document document) throws TalvaVioCloudApiException {
        return getDelegate().sendDocument(document);
    }
}
