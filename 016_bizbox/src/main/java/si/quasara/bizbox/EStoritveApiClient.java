/*
 * Declares the operations a caller can run against the eStoritve service. Each one reports failure
 * as the checked BizBoxApiException.
 */
package si.quasara.bizbox;

import javax.validation.constraints.NotNull;

import si.quasara.bizbox.estoritve.dto.Companies;
import si.quasara.bizbox.estoritve.dto.DocumentSummaryList;
import si.quasara.bizbox.estoritve.dto.DocumentType;
import si.quasara.bizbox.estoritve.dto.ELocation;
import si.quasara.bizbox.estoritve.dto.Envelope;
import si.quasara.bizbox.estoritve.dto.Filters;

public interface EStoritveApiClient {

    /**
     * Sends the text to the echo endpoint and returns the reply text.
     */
    String getEcho(String echo) throws BizBoxApiException;

    String getApiVersion() throws BizBoxApiException;

    Companies getMyCompanies() throws BizBoxApiException;

    /**
     * Sends a document to the EStoritve server.
     *
     * @param envelope The document to send
     * @return The server's response text
     */
    String sendDocument(@NotNull Envelope envelope) throws BizBoxApiException;

    DocumentSummaryList getDocumentSummaries(Filters filters) throws BizBoxApiException;

    /**
     * Commits the document with this id on the server; nothing comes back on success.
     */
    void acceptDocument(Long documentId) throws BizBoxApiException;

    Companies searchCompany(String searchText) throws BizBoxApiException;

    ELocation getELocation(String eLocationId) throws BizBoxApiException;

    /**
     * True when the server reports that documents of this type may be sent to the recipient with
     * the given VAT number.
     */
    boolean isEdiEnabled(DocumentType documentType, String vatNumber) throws BizBoxApiException;
}
