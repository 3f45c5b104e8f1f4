/*
 * Implements the client interface by forwarding every call unchanged to the client that a subclass
 * returns from getDelegate. Results and BizBoxApiException pass straight through. getDelegate is
 * called again in each method, so a subclass can swap, create lazily or wrap the underlying client
 * between calls.
 */
package si.quasara.bizbox;

import si.quasara.bizbox.estoritve.dto.Companies;
import si.quasara.bizbox.estoritve.dto.DocumentSummaryList;
import si.quasara.bizbox.estoritve.dto.DocumentType;
import si.quasara.bizbox.estoritve.dto.ELocation;
import si.quasara.bizbox.estoritve.dto.Envelope;
import si.quasara.bizbox.estoritve.dto.Filters;

public abstract class DelegatingEStoritveApiClient implements EStoritveApiClient {
    /**
     * Must return a non-null client on every call, because each forwarding method dereferences the
     * result at once.
     */
    protected abstract EStoritveApiClient getDelegate();

    public String getEcho(String echo) throws BizBoxApiException {
        return getDelegate().getEcho(echo);
    }

    public String getApiVersion() throws BizBoxApiException {
        return getDelegate().getApiVersion();
    }

    public Companies getMyCompanies() throws BizBoxApiException {
        return getDelegate().getMyCompanies();
    }

    public String sendDocument(Envelope envelope) throws BizBoxApiException {
        return getDelegate().sendDocument(envelope);
    }

    public DocumentSummaryList getDocumentSummaries(Filters filters) throws BizBoxApiException {
        return getDelegate().getDocumentSummaries(filters);
    }

    /**
     * There is no result to forward, so only a thrown exception reaches the caller.
     */
    public void acceptDocument(Long documentId) throws BizBoxApiException {
        getDelegate().acceptDocument(documentId);
    }

    public Companies searchCompany(String searchText) throws BizBoxApiException {
        return getDelegate().searchCompany(searchText);
    }

    public ELocation getELocation(String eLocationId) throws BizBoxApiException {
        return getDelegate().getELocation(eLocationId);
    }

    public boolean isEdiEnabled(DocumentType documentType, String vatNumber) throws BizBoxApiException {
        return getDelegate().isEdiEnabled(documentType, vatNumber);
    }
}
