package si.quasara.talvavio;

import java.util.Date;
import java.util.List;

import si.quasara.talvavio.cloudservice.dto.Document;
import si.quasara.talvavio.cloudservice.dto.DocumentAttribute;
import si.quasara.talvavio.cloudservice.dto.DocumentResponse;
import si.quasara.talvavio.cloudservice.dto.ListDocument;
import si.quasara.talvavio.cloudservice.dto.ResponseStatus;

/**
 * Every method reports failure only as TalvaVioCloudApiException. Ids are taken as Long, but
 * the implementation sends them to the service as decimal strings. A status code of 100 means
 * success. getDocumentList in the implementation throws for any other code, while methods that
 * return a ResponseStatus pass it back unchecked, so callers must inspect the code themselves.
 */
public interface TalvaVioCloudServiceApiClient {
    /**
     * Get current status of this client. Status code 100 indicates everything is OK.
     * @return Response status
     * @throws TalvaVioCloudApiException if an error occurs
     */
    ResponseStatus getClientStatus() throws TalvaVioCloudApiException;

    /**
     * Get list of documents for customer with given vat.
     * @param fromDate limit response list to document uploaded later than this date
     * @param toDate limit response list to document uploaded before this date
     * @param customerVAT use only documents issued to this customer
     * @param onlyUnread if true, documents with read status will be omitted
     * @return Not null (for success) list of documents
     * @throws TalvaVioCloudApiException if an error occurs
     */
    List<ListDocument> getDocumentList(Date fromDate, Date toDate, String customerVAT, boolean onlyUnread) throws TalvaVioCloudApiException;

    /**
     * Get document for customer
     * @param documentId id for requested document
     * @return Not null (for success) document
     * @throws TalvaVioCloudApiException if an error occurs
     */
    Document getDocument(Long documentId) throws TalvaVioCloudApiException;

    /**
     * Send a document to cloud service
     * @param document document you wish to send
     * @return document response, which contains an id of sent document
     * @throws TalvaVioCloudApiException if an error occurs
     */
    DocumentResponse sendDocument(Document document) throws TalvaVioCloudApiException;

    /**
     * Update a document attribute in cloud service
     * @param documentId id of document you wish to update
     * @param documentAttribute attribute you wish to update
     * @return response status
     * @throws TalvaVioCloudApiException if an error occurs
     */
    ResponseStatus setDocumentAttribute(Long documentId, DocumentAttribute documentAttribute) throws TalvaVioCloudApiException;

    /**
     * Update a document items count in cloud service
     * @param documentId id of document you wish to update
     * @param itemsCount a new count value for items
     * @return response status
     * @throws TalvaVioCloudApiException if an error occurs
     */
    ResponseStatus setDocumentItemsCount(Long documentId, int itemsCount) throws TalvaVioCloudApiException;
}
