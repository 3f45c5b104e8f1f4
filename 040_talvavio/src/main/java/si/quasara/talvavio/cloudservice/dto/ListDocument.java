/*
 * Holds one entry of a document list as read from the service's JSON. Jackson fills the private
 * fields directly, since fields are visible and there are no setters; the getters only expose the
 * values. Three dates arrive as strings, the amount as a decimal number, and the attribute as a
 * numeric code turned into an enum.
 */
package si.quasara.talvavio.cloudservice.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Unrecognized JSON properties are skipped instead of failing the whole list, so the server may
 * add fields without breaking parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class ListDocument {
    /**
     * Boxed Long, so a missing DocumentId stays null rather than becoming 0.
     */
    @JsonProperty("DocumentId")
    private Long id;

    @JsonProperty("DocumentType")
    private Long type;

    @JsonProperty("DocumentName")
    private String name;

    @JsonProperty("DocumentReference")
    private String reference;

    /**
     * Parsed from an eight-digit year-month-day string with no separators; any other form makes
     * deserialization fail.
     */
    @JsonProperty("DocumentDate")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyyMMdd")
    private Date date;

    @JsonProperty("DocumentService")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyyMMdd")
    private Date serviceDate;

    @JsonProperty("DocumentPaymentDue")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyyMMdd")
    private Date paymentDue;

    /**
     * BigDecimal keeps the amount's decimal digits exactly, with no binary rounding.
     */
    @JsonProperty("DocumentAmount")
    private BigDecimal amount;

    @JsonProperty("CustomerVAT")
    private String customerVAT;

    @JsonProperty("CustomerName")
    private String customerName;

    @JsonProperty("CustomerAddress")
    private String customerAddress;

    @JsonProperty("InvoiceeVAT")
    private String invoiceeVAT;

    @JsonProperty("InvoiceeName")
    private String invoiceeName;

    @JsonProperty("InvoiceeAddress")
    private String invoiceeAddress;

    /**
     * A single value decoded by DocumentAttribute.forCode, so an unexpected code yields UNKNOWN
     * rather than an error.
     */
    @JsonProperty("DocumentAttributes")
    private DocumentAttribute documentAttributes;

    public Long getId() {
        return id;
    }

    public Long getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getReference() {
        return reference;
    }

    public Date getDate() {
        return date;
    }

    public Date getServiceDate() {
        return serviceDate;
    }

    public Date getPaymentDue() {
        return paymentDue;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getCustomerVAT() {
        return customerVAT;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getCustomerAddress() {
        return customerAddress;
    }

    public String getInvoiceeVAT() {
        return invoiceeVAT;
    }

    public String getInvoiceeName() {
        return invoiceeName;
    }

    public String getInvoiceeAddress() {
        return invoiceeAddress;
    }

    public DocumentAttribute getDocumentAttributes() {
        return documentAttributes;
    }
}
