/*
 * Implements the client by calling a RESTEasy proxy of TalvaVioCloudServiceApi. The proxy is built
 * once in the constructor, with Jackson for JSON, and is aimed at the URL in the talvavio.api.url
 * system property or at the default host. Each request object is built around one RequestClient
 * holding the VAT number, username and password given to the constructor. Every method maps its
 * arguments to a request DTO, calls the proxy and wraps any exception, including ones it throws
 * itself, in TalvaVioCloudApiException. getDocument decodes the CSV payload with
 * DocumentDataParser, and sendDocument encodes it with the same class.
 */
package si.quasara.talvavio;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.validation.constraints.NotNull;

import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.internal.ResteasyClientBuilderImpl;
import org.jboss.resteasy.plugins.providers.jackson.ResteasyJackson2Provider;

import si.quasara.talvavio.cloudservice.TalvaVioCloudServiceApi;
import si.quasara.talvavio.cloudservice.dto.Document;
import si.quasara.talvavio.cloudservice.dto.DocumentAttribute;
import si.quasara.talvavio.cloudservice.dto.DocumentListResponse;
import si.quasara.talvavio.cloudservice.dto.DocumentResponse;
import si.quasara.talvavio.cloudservice.dto.GetClientStatusRequest;
import si.quasara.talvavio.cloudservice.dto.GetDocumentListRequest;
import si.quasara.talvavio.cloudservice.dto.GetDocumentRequest;
import si.quasara.talvavio.cloudservice.dto.ListDocument;
import si.quasara.talvavio.cloudservice.dto.RequestClient;
import si.quasara.talvavio.cloudservice.dto.ResponseStatus;
import si.quasara.talvavio.cloudservice.dto.SubmitDocumentItemsCountRequest;
import si.quasara.talvavio.cloudservice.dto.SubmitDocumentRequest;
import si.quasara.talvavio.cloudservice.dto.SubmitDocumentStatusRequest;

/**
 * Implementation of CloudServiceApi
 */
public class TalvaVioCloudServiceApiClientImpl implements TalvaVioCloudServiceApiClient {

    /**
     * Fallback base URL, used when the system property is unset.
     */
    private static final String HOST_NAME = "https://documents-api.example";
    /**
     * Read once, when the constructor builds the proxy; changing the property later does not
     * redirect an existing instance.
     */
    public static final String HOST_NAME_PROPERTY = "talvavio.api.url";
    private final TalvaVioCloudServiceApi api;
    /**
     * Credentials object reused by every request this instance sends.
     */
    private final RequestClient requestClient;

    /**
     * Builds the HTTP client eagerly, so a failure here is an unchecked RuntimeException rather
     * than a TalvaVioCloudApiException.
     */
    public TalvaVioCloudServiceApiClientImpl(String vatNumber, String username, String password) {
        requestClient = new RequestClient(vatNumber, username, password);
        api = initApi();
    }

    private TalvaVioCloudServiceApi initApi() {
        ResteasyClient client = getClient();
        // The proxy turns each TalvaVioCloudServiceApi method into an HTTP call against this base
        // URL.
        return client.target(System.getProperty(HOST_NAME_PROPERTY, HOST_NAME)).proxy(TalvaVioCloudServiceApi.class);
    }

    private ResteasyClient getClient() {
        try {
            // The Jackson provider lets the proxy write request DTOs and read response DTOs as
            // JSON.
            return new ResteasyClientBuilderImpl().register(new ResteasyJackson2Provider()).build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public ResponseStatus getClientStatus() throws TalvaVioCloudApiException {
        try {
            GetClientStatusRequest getClientStatusRequest = new GetClientStatusRequest(requestClient);
            return api.getClientStatus(getClientStatusRequest).getStatus();
        } catch (Exception e) {
            throw new TalvaVioCloudApiException(e);
        }
    }

    @Override
    public List<ListDocument> getDocumentList(@NotNull Date fromDate,
                                              @NotNull Date toDate,
                                              String customerVAT,
                                              boolean onlyUnread) throws TalvaVioCloudApiException {
        try {
            // onlyUnread selects the UNREAD attribute filter; otherwise the filter is ALL.
            GetDocumentListRequest getDocumentListRequest = new GetDocumentListRequest(
                    requestClient,
                    customerVAT,
                    onlyUnread ? DocumentAttribute.UNREAD : DocumentAttribute.ALL,
                    fromDate,
                    toDate);

            DocumentListResponse response = api.getDocumentList(getDocumentListRequest);
            // Any status other than OK is thrown here and rewrapped by the catch below, so the
            // caller gets TalvaVioCloudApiException carrying the status text in its cause.
            if (response.getStatus() != ResponseStatus.OK) {
                throw new Exception("Error getting documents list " + response.getStatusText());
            }
            // The list is passed back exactly as the response holds it.
            return response.getDocuments();
        } catch (Exception e) {
            throw new TalvaVioCloudApiException(e);
        }
    }

    @Override
    public Document getDocument(@NotNull Long documentId) throws TalvaVioCloudApiException {
        try {
            // The id is sent as a decimal string, so 42 goes out as 42. A null id throws here and
            // is wrapped like any other failure.
            DocumentResponse documentResponse = api.getDocument(new GetDocumentRequest(requestClient, documentId.toString()));
            // Empty data makes the parser return null, so the next call fails and is reported as
            // TalvaVioCloudApiException. Read status and id come from the response envelope,
            // not from the CSV payload.
            Document document = DocumentDataParser.parse(documentResponse.getData());

            document.setReadStatus(documentResponse.getDocumentAttributes());
            document.setId(documentResponse.getId().toString());

            return document;
        } catch (Exception e) {
            throw new TalvaVioCloudApiException(e);
        }
    }

    @Override
    public ResponseStatus setDocumentAttribute(Long documentId, DocumentAttribute documentAttribute) throws TalvaVioCloudApiException {
        try {
            SubmitDocumentStatusRequest submitDocumentStatusRequest = new SubmitDocumentStatusRequest(requestClient, documentId.toString(), documentAttribute);
            // Only the service status is returned; a code other than 100 is not turned into an
            // exception, so callers must check it.
            return api.setDocumentStatus(submitDocumentStatusRequest).getStatus();
        } catch (Exception e) {
            throw new TalvaVioCloudApiException(e);
        }
    }

    @Override
    public ResponseStatus setDocumentItemsCount(Long documentId, int itemsCount) throws TalvaVioCloudApiException {
        try {
            SubmitDocumentItemsCountRequest submitDocumentItemsCountRequest = new SubmitDocumentItemsCountRequest(requestClient,
                    documentId.toString(),
                    itemsCount);
            // As with setDocumentAttribute, a status other than OK is returned, not thrown.
            return api.setDocumentItemsCount(submitDocumentItemsCountRequest).getStatus();
        } catch (Exception e) {
            throw new TalvaVioCloudApiException(e);
        }
    }

    @Override
    public DocumentResponse sendDocument(Document document) throws TalvaVioCloudApiException {
        // Local formatters write dates as yyyyMMdd and the header amount with four decimals, so
        // 12.5 is sent as 12.5000, while the CSV payload writes six decimals.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        DecimalFormat decimalFormat = new DecimalFormat("0.0000", DecimalFormatSymbols.getInstance(Locale.US));

        try {
            SubmitDocumentRequest submitDocumentRequest = new SubmitDocumentRequest(requestClient);
            // The supplier name fills the invoicee field, the same party the CSV writes under the
            // invoicee key.
            submitDocumentRequest.setInvoiceeName(document.getSupplierName());
            submitDocumentRequest.setCustomerVAT(document.getCustomerVAT());
            submitDocumentRequest.setCustomerName(document.getCustomerName());
            submitDocumentRequest.setDocumentType(document.getType());
            // The document number is sent as the document name.
            submitDocumentRequest.setDocumentName(document.getNumber());
            // A missing date or amount makes formatting throw, and the catch below wraps it.
            submitDocumentRequest.setDocumentDate(dateFormat.format(document.getDate()));
            submitDocumentRequest.setDocumentService(dateFormat.format(document.getServiceDate()));
            submitDocumentRequest.setDocumentAmount(decimalFormat.format(document.getAmount()));
            // The whole document is also sent as the CSV text from getDocumentDataString.
            submitDocumentRequest.setDocumentData(DocumentDataParser.getDocumentDataString(document));

            // The response comes back unchecked; its status is left to the caller.
            return api.sendDocument(submitDocumentRequest);
        } catch (Exception e) {
            throw new TalvaVioCloudApiException(e);
        }
    }
}
