/*
 * Builds the JSON body for submitting a new document. The constructor fixes the action code and
 * credentials through the parent classes. Callers then fill the document fields through the
 * setters before sending it with sendDocument. Date and amount are passed as ready-made strings,
 * so formatting them is left to the caller.
 */
package si.quasara.talvavio.cloudservice.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Field-only detection keeps the getter/setter pairs from adding duplicate JSON properties; the
 * inherited protocol, action, VAT and credential fields are written alongside these.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class SubmitDocumentRequest extends AbstractRequestWithAuthentication {
    @JsonProperty("InvoiceeName")
    private String invoiceeName;

    @JsonProperty("CustomerVAT")
    private String customerVAT;

    @JsonProperty("CustomerName")
    private String customerName;

    /**
     * A primitive int, so a document type that is never set is still sent, as 0.
     */
    @JsonProperty("DocumentType")
    private int documentType;

    @JsonProperty("DocumentName")
    private String documentName;

    @JsonProperty("DocumentDate")
    private String documentDate;

    @JsonProperty("DocumentService")
    private String documentService;

    /**
     * Kept as text, so the caller decides the number's exact format.
     */
    @JsonProperty("DocumentAmount")
    private String documentAmount;

    @JsonProperty("DocumentData")
    private String documentData;

    /**
     * Every instance uses action code "10"; the RequestClient must be non-null, since the parent
     * reads it here.
     */
    public SubmitDocumentRequest(final RequestClient requestClient) {
        super("10", requestClient);
    }

    public String getInvoiceeName() {
        return invoiceeName;
    }

    public void setInvoiceeName(String invoiceeName) {
        this.invoiceeName = invoiceeName;
    }

    public String getCustomerVAT() {
        return customerVAT;
    }

    public void setCustomerVAT(String customerVAT) {
        this.customerVAT = customerVAT;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    public String getDocumentDate() {
        return documentDate;
    }

    public void setDocumentDate(String documentDate) {
        this.documentDate = documentDate;
    }

    public String getDocumentService() {
        return documentService;
    }

    public void setDocumentService(String documentService) {
        this.documentService = documentService;
    }

    public String getDocumentData() {
        return documentData;
    }

    public void setDocumentData(String documentData) {
        this.documentData = documentData;
    }

    public String getDocumentAmount() {
        return documentAmount;
    }

    public void setDocumentAmount(String documentAmount) {
        this.documentAmount = documentAmount;
    }

    public int getDocumentType() {
        return documentType;
    }

    public void setDocumentType(int documentType) {
        this.documentType = documentType;
    }

}
