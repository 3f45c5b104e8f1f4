/*
 * Holds one row of a document list: order and invoice data flattened into plain fields, plus a few
 * derived views. Every public constructor passes its values down a chain of overloads. Each chain
 * ends in the private 34-argument constructor, which fills any value a shorter overload lacks with
 * null or false. The overloads built from an invoice set hasIssuedInvoice to true, while the
 * order-only overloads take it from the caller. Payment method names can be given as one string or
 * added one at a time. The document type is never set by a constructor: callers must call
 * setDocumentType before getDocumentNumber or getDetailedDocumentType depend on it.
 */
package si.quasara.blagajna.order.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.fiscalistion.InvoiceNumberFormatterProvider;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SpecialInvoiceType;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.Localized;
import si.quasara.common.util.StringUtils;

/**
 * Represents a summary of a document in a list of documents.
 */
public class DocumentSummary {

	private long orderId;
    private long documentId;
    private DocumentNumber documentNumber;
    private boolean cancelled;
    private Date documentTimestamp;
	private String salesAgentName;
	private Long purchaserPartyId;
	private String purchaserName;
    private Long deliveryReceiverPartyId;
    private String deliveryReceiverName;
	protected Long vendorId;
	private String vendorName;
    /**
     * Its sign decides the detailed type: a negative gross amount makes getInvoiceType report a
     * credit note.
     */
    private Money grossDocumentAmount;
    private Money netDocumentAmount;
    private Money amountPaid;
    private String servicePoints;
    protected Discount orderDiscount;
    /**
     * Comma-separated display text of payment method names. The constructor always replaces it, so
     * it is null only if the field is read before then.
     */
    private StringBuilder paymentMethodsSbuf;
    /**
     * Ids already added through addPaymentMethod. Names given as a whole string through
     * setPaymentMethods are not recorded here.
     */
    protected Set<Long> paymentMethodIds = new HashSet<Long>();
    /**
     * No constructor assigns this, so it stays null until setDocumentType is called.
     */
    private DocumentType documentType;
    protected String orderComment;
    protected Integer printCount;
    private Date creditNoteConfirmationDate;
    private DateTimeInterval dispatchDateInterval;
    private Date paymentDueDate;
    private String taxReference;
    private String protectedTaxReference;
    private Date vatDate;
    private boolean isExportedToAccounting;
    private boolean isExportedToExternalSystem;
    private SpecialInvoiceType specialInvoiceType;
    private boolean hasIssuedInvoice;
    private boolean technicallyVoided;
    /**
     * A Boolean rather than a boolean because the invoice-based constructors pass the caller's
     * value through unchanged, which may be null. The shorter overloads pass false.
     */
    private Boolean isEInvoiceSent;
    private String eInvoiceSentDateString;
    private String workstationName;

    /**
     * Builds the summary straight from loaded entities. The vendor party, vendor, sales agent and
     * invoice workstation are dereferenced without checks, so each must be non-null here. Payment
     * methods and service points start empty.
     */
    public DocumentSummary(SalesOrder order, Invoice invoice) {
        // Purchaser and delivery receiver ids come from the party getters, but only after the
        // plain getters were checked for null. Both id and name become null when there is no
        // purchaser or receiver.
        this(order.getId(), invoice.getId(), invoice.getNumber(), invoice.isCancelled(), invoice.getDocumentTimestamp(),
             order.getDiscount(),
             order.getVendorParty().getId(), order.getVendor().getName(),
             order.getSalesAgent().getName(),
             order.getPurchaser() != null ? order.getPurchaserParty().getId() : null,
             order.getPurchaser() != null ? order.getPurchaser().getName() : null,
             order.getDeliveryReceiver() != null ? order.getDeliveryReceiverParty().getId() : null,
             order.getDeliveryReceiver() != null ? order.getDeliveryReceiver().getName() : null,
             order.getComment(), invoice.getPrintCount(),
             invoice.getGrossTotal(), invoice.getNetTotal(),
             order.getPaidTotalAmount(), order.getCurrency(),
             "", "",
             invoice.getCreditNoteConfirmationDate(),
             invoice.getDispatchDateInterval(),
             invoice.getPaymentDueDate(),
             invoice.getTaxReference(),
             invoice.getVatTimestamp(),
             invoice.getProtectedTaxReference(),
             invoice.isExportedToAccounting(),
             invoice.getSpecialInvoiceType(),
             invoice.isTechnicallyVoided(),
             invoice.isEInvoiceSent(),
             invoice.getEInvoiceSentDateString(),
             invoice.getWorkstation().getName(),
             invoice.isExportedToExternalSystem()
        );
    }

    /**
     * Minimal overload for rows without amounts. It resolves to the 27-argument private
     * constructor. That leaves amounts, dates, tax data and special type null and the flags false,
     * and an empty payment method string.
     */
    public DocumentSummary(long orderId, long documentId, DocumentNumber number, boolean cancelled,
                           Date documentTimestamp, Discount orderDiscount,
                           Long vendorId, String vendorName,
                           String salesAgentName, Long purchaserId, String purchaserName,
                           Long deliveryReceiverPartyId, String deliveryReceiverName,
                           String orderComment, Integer printCount) {
        // The twelve nulls fill the amount, payment, date and tax parameters. With none of them
        // typed, the call can only match the 27-argument overload.
        this(orderId, documentId, number, cancelled, documentTimestamp, orderDiscount, vendorId, vendorName,
             salesAgentName, purchaserId, purchaserName, deliveryReceiverPartyId, deliveryReceiverName, orderComment,
             printCount, null, null, null, null, null, null, null, null,
             null, null, null, null);
    }

    /**
     * The issued documents' search passes the special invoice type as the name that the invoice stores.
     */
    public DocumentSummary (long orderId, long documentId, DocumentNumber number, boolean cancelled,
                            Date documentTimestamp, Discount orderDiscount,
                            Long vendorId, String vendorName,
                            String salesAgentName, Long purchaserId, String purchaserName,
                            Long deliveryReceiverPartyId, String deliveryReceiverName,
                            String orderComment, Integer printCount,
                            Money grossDocumentTotal, Money netDocumentTotal,
                            BigDecimal amountPaid, Currency currency, String paymentMethods, String servicePoints,
                            Date creditNoteConfirmationDate, DateTimeInterval dispatchDateInterval,
                            Date paymentDueDate, String taxReference, Date vatDate, String protectedTaxReference,
                            boolean isExportedToAccounting, String specialInvoiceTypeString, Boolean technicallyVoided) {
        // An empty or null type name gives no special type. Any other string goes to Enum.valueOf,
        // which throws IllegalArgumentException for a name the enum does not have. The fields for
        // e-invoice sent, sent date, workstation and external export then default to false, null,
        // null and false.
        this(orderId, documentId, number, cancelled, documentTimestamp, orderDiscount, vendorId, vendorName,
             salesAgentName, purchaserId, purchaserName, deliveryReceiverPartyId, deliveryReceiverName, orderComment,
             printCount, grossDocumentTotal, netDocumentTotal, amountPaid, currency, paymentMethods, servicePoints,
             creditNoteConfirmationDate, dispatchDateInterval, paymentDueDate, taxReference, vatDate,
             protectedTaxReference, isExportedToAccounting,
             StringUtils.isEmptyOrNull(specialInvoiceTypeString) ? null : SpecialInvoiceType.valueOf(specialInvoiceTypeString),
             technicallyVoided, false, null, null, false);
    }

    /**
     * Invoice-based entry point taking the paid amount as a bare BigDecimal and currency.
     */
    public DocumentSummary (long orderId, long documentId, DocumentNumber number, boolean cancelled,
                            Date documentTimestamp, Discount orderDiscount,
                            Long vendorId, String vendorName,
                            String salesAgentName, Long purchaserId, String purchaserName,
                            Long deliveryReceiverPartyId, String deliveryReceiverName,
                            String orderComment, Integer printCount,
                            Money grossDocumentTotal, Money netDocumentTotal,
                            BigDecimal amountPaid, Currency currency, String paymentMethods, String servicePoints,
                            Date creditNoteConfirmationDate, DateTimeInterval dispatchDateInterval,
                            Date paymentDueDate, String taxReference, Date vatDate, String protectedTaxReference,
                            boolean isExportedToAccounting, SpecialInvoiceType specialInvoiceType, Boolean technicallyVoided,
                            Boolean isEInvoiceSent, String eInvoiceSentDate, String workstationName,
                            boolean isExportedToExternalSystem) {
        // The paid amount becomes a Money only when both amount and currency are present. The
        // literal true marks the summary as having an issued invoice, which every invoice-based
        // overload shares.
        this(orderId, documentId, number, cancelled, documentTimestamp, orderDiscount, vendorId, vendorName,
             salesAgentName, purchaserId, purchaserName, deliveryReceiverPartyId, deliveryReceiverName, orderComment,
             printCount, grossDocumentTotal, netDocumentTotal, toMoney(amountPaid, currency), paymentMethods,
             servicePoints, creditNoteConfirmationDate, dispatchDateInterval,
             paymentDueDate, taxReference, vatDate, protectedTaxReference, isExportedToAccounting, specialInvoiceType,
             true, technicallyVoided, isEInvoiceSent, eInvoiceSentDate, workstationName,
             isExportedToExternalSystem);
    }

    /**
     * Order list overload with the paid amount split into BigDecimal and currency. After
     * conversion it delegates to the Money variant below.
     */
    public DocumentSummary(long orderId, long documentId, DocumentNumber number, boolean cancelled,
                           Date documentTimestamp, Discount orderDiscount,
                           Long vendorId, String vendorName,
                           String salesAgentName, Long purchaserId, String purchaserName,
                           Long deliveryReceiverPartyId, String deliveryReceiverName,
                           String orderComment, Integer printCount,

                           Money grossTotal, Money netTotal, BigDecimal amountPaid, Currency currency,
                           String paymentMethods, String servicePoints, Boolean hasIssuedInvoice) {
        // If either amountPaid or currency is null, toMoney returns null, so the summary carries
        // no paid amount.
        this(orderId, documentId, number, cancelled, documentTimestamp, orderDiscount, vendorId, vendorName,
             salesAgentName, purchaserId, purchaserName, deliveryReceiverPartyId, deliveryReceiverName, orderComment,
             printCount,
             grossTotal, netTotal, toMoney(amountPaid, currency), paymentMethods, servicePoints, hasIssuedInvoice);
    }

    /**
     * Order list overload. The caller decides hasIssuedInvoice, and all invoice-only data stays
     * null.
     */
    public DocumentSummary(long orderId, long documentId, DocumentNumber number, boolean cancelled,
                           Date documentTimestamp, Discount orderDiscount,
                           Long vendorId, String vendorName,
                           String salesAgentName, Long purchaserId, String purchaserName,
                           Long deliveryReceiverPartyId, String deliveryReceiverName,
                           String orderComment, Integer printCount,

                           Money grossTotal, Money netTotal, Money amountPaid,
                           String paymentMethods, String servicePoints, Boolean hasIssuedInvoice) {
        // The seven nulls cover the six date and tax parameters and the special invoice type,
        // which selects the 28-argument overload carrying hasIssuedInvoice.
        this(orderId, documentId, number, cancelled, documentTimestamp, orderDiscount, vendorId, vendorName,
             salesAgentName, purchaserId, purchaserName,
             deliveryReceiverPartyId, deliveryReceiverName,
             orderComment, printCount, grossTotal, netTotal, amountPaid, paymentMethods, servicePoints,
             null, null, null, null, null, null,
             null, hasIssuedInvoice);
    }

    /**
     * Reached only from the minimal public overload. It passes null for hasIssuedInvoice, which
     * the final constructor turns into false.
     */
    private DocumentSummary (long orderId, long documentId, DocumentNumber number, boolean cancelled,
                             Date documentTimestamp, Discount orderDiscount,
                             Long vendorId, String vendorName,
                             String salesAgentName, Long purchaserId, String purchaserName,
                             Long deliveryReceiverPartyId, String deliveryReceiverName,
			                 String orderComment, Integer printCount,
                             Money grossDocumentAmount, Money netDocumentAmount,
                             Money amountPaid, String paymentMethods, String servicePoints,
                             Date creditNoteConfirmationDate, DateTimeInterval dispatchDateInterval,
                             Date paymentDueDate, String taxReference, Date vatDate, String protectedTaxReference,
                             SpecialInvoiceType specialInvoiceType) {
        // Defaults: not exported to accounting, no issued invoice, not technically voided,
        // e-invoice not sent, no sent date or workstation, not exported externally.
        this(orderId, documentId, number, cancelled, documentTimestamp, orderDiscount, vendorId, vendorName,
             salesAgentName, purchaserId, purchaserName,
             deliveryReceiverPartyId, deliveryReceiverName,
             orderComment, printCount, grossDocumentAmount, netDocumentAmount, amountPaid, paymentMethods,
             servicePoints, creditNoteConfirmationDate, dispatchDateInterval, paymentDueDate, taxReference, vatDate,
             protectedTaxReference, false, specialInvoiceType,
             null, false, false, null, null, false);
    }

    /**
     * Same defaults as the overload above, except that hasIssuedInvoice is passed through.
     */
    private DocumentSummary (long orderId, long documentId, DocumentNumber number, boolean cancelled,
                             Date documentTimestamp, Discount orderDiscount,
                             Long vendorId, String vendorName,
                             String salesAgentName, Long purchaserId, String purchaserName,
                             Long deliveryReceiverPartyId, String deliveryReceiverName,
			                 String orderComment, Integer printCount,
                             Money grossDocumentAmount, Money netDocumentAmount,
                             Money amountPaid, String paymentMethods, String servicePoints,
                             Date creditNoteConfirmationDate, DateTimeInterval dispatchDateInterval,
                             Date paymentDueDate, String taxReference, Date vatDate, String protectedTaxReference,
                             SpecialInvoiceType specialInvoiceType, Boolean hasIssuedInvoice) {
        // Only hasIssuedInvoice differs from the call in the 27-argument overload.
        // Exported-to-accounting, technically voided, e-invoice sent and external export are all
        // false here.
        this(orderId, documentId, number, cancelled, documentTimestamp, orderDiscount, vendorId, vendorName,
             salesAgentName, purchaserId, purchaserName,
             deliveryReceiverPartyId, deliveryReceiverName,
             orderComment, printCount, grossDocumentAmount, netDocumentAmount, amountPaid, paymentMethods,
             servicePoints, creditNoteConfirmationDate, dispatchDateInterval, paymentDueDate, taxReference, vatDate,
             protectedTaxReference, false, specialInvoiceType,
             hasIssuedInvoice, false, false, null, null, false);
    }


    /**
     * Only constructor that assigns fields. number must be non-null, because it is dereferenced to
     * copy the cancellation flag.
     */
    private DocumentSummary (long orderId, long documentId, DocumentNumber number, boolean cancelled,
                             Date documentTimestamp, Discount orderDiscount,
                             Long vendorId, String vendorName,
                             String salesAgentName, Long purchaserPartyId, String purchaserName,
                             Long deliveryReceiverPartyId, String deliveryReceiverName,
			                 String orderComment, Integer printCount,
                             Money grossDocumentAmount, Money netDocumentAmount,
                             Money amountPaid, String paymentMethods, String servicePoints,
                             Date creditNoteConfirmationDate, DateTimeInterval dispatchDateInterval,
                             Date paymentDueDate, String taxReference, Date vatDate, String protectedTaxReference,
                             boolean isExportedToAccounting, SpecialInvoiceType specialInvoiceType,
                             Boolean hasIssuedInvoice, Boolean technicallyVoided,
                             Boolean isEInvoiceSent, String eInvoiceSentDate, String workstationName,
                             boolean isExportedToExternalSystem) {
        this.orderId = orderId;
        this.documentId = documentId;
        this.documentNumber = number;
        this.cancelled = cancelled;
        // The document number keeps its own copy of the flag. setCancelled later changes only this
        // object's field, not the number.
        number.setCancelled(cancelled);
        this.documentTimestamp = documentTimestamp;
        this.orderDiscount = orderDiscount;
        this.vendorId = vendorId;
        this.vendorName = vendorName;
        this.salesAgentName = salesAgentName;
        this.purchaserPartyId = purchaserPartyId;
        this.purchaserName = purchaserName;
        this.deliveryReceiverPartyId = deliveryReceiverPartyId;
        this.deliveryReceiverName = deliveryReceiverName;
        this.orderComment = orderComment;
        this.printCount = printCount;
        this.grossDocumentAmount = grossDocumentAmount;
        this.netDocumentAmount = netDocumentAmount;
        this.amountPaid = amountPaid;
        // Going through the setter turns a null string into an empty buffer. After construction
        // getPaymentMethods and addPaymentMethod therefore always find a builder.
        setPaymentMethods (paymentMethods);
        setServicePoints(servicePoints);
        this.creditNoteConfirmationDate = creditNoteConfirmationDate;
        this.dispatchDateInterval = dispatchDateInterval;
        this.paymentDueDate = paymentDueDate;
        this.taxReference = taxReference;
        this.protectedTaxReference = protectedTaxReference;
        this.vatDate = vatDate;
        this.isExportedToAccounting = isExportedToAccounting;
        this.specialInvoiceType = specialInvoiceType;
        // Null is treated as false, so the primitive field is always defined. The same rule
        // applies to technicallyVoided on the next line.
        this.hasIssuedInvoice = hasIssuedInvoice != null && hasIssuedInvoice;
        this.technicallyVoided = technicallyVoided != null && technicallyVoided;
        this.isEInvoiceSent = isEInvoiceSent;
        this.eInvoiceSentDateString = eInvoiceSentDate;
        this.workstationName = workstationName;
        this.isExportedToExternalSystem = isExportedToExternalSystem;
    }

    public long getOrderId() {
		return orderId;
	}

	public long getDocumentId() {
		return documentId;
	}

	public DocumentNumber getDocumentNumber() {
        // The fiscal formatter is attached only when there is a number, the global settings
        // require fiscalisation and the type was set to INVOICE. It is set again on every call,
        // which changes the shared DocumentNumber instance.
        if (documentNumber != null && GlobalSettings.getInstance().isFiscalisationNeeded()
                && documentType != null && documentType.equals(DocumentType.INVOICE)) {
            documentNumber.setFormatter(InvoiceNumberFormatterProvider.getFormatter());
        }
        return documentNumber;
    }

    public String getSalesAgentName() {
        return salesAgentName;
    }

    public Money getGrossDocumentAmount() {
        return grossDocumentAmount;
    }

    public Date getDocumentTimestamp() {
        return documentTimestamp;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public String getPurchaserName() {
        return purchaserName;
    }

    public String getDeliveryReceiverName() {
        return deliveryReceiverName;
    }

    public Money getAmountPaid() {
        return amountPaid;
    }

    /**
     * Amount still owed: the rounded gross total minus the amount paid. For example, rounded gross
     * 25.00 and paid 20.00 give 5.00, and a negative result means more was paid than the total.
     * With no gross amount the result is null.
     */
    public Money getPaymentDifference() {
        return grossDocumentAmount == null ? null : grossDocumentAmount.round().subtract(amountPaid);
    }

    public void setDocumentNumber(DocumentNumber documentNumber) {
        this.documentNumber = documentNumber;
    }

    public void setSalesAgentName(String salesAgentName) {
        this.salesAgentName = salesAgentName;
    }

    public void setGrossDocumentAmount(Money grossDocumentAmount) {
        this.grossDocumentAmount = grossDocumentAmount;
    }

    public void setDocumentTimestamp(Date documentTimestamp) {
        this.documentTimestamp = documentTimestamp;
    }

    /**
     * Changes only the flag held here. The DocumentNumber keeps the value it got in the
     * constructor.
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setPurchaserName(String purchaserName) {
        this.purchaserName = purchaserName;
    }

    public void setAmountPaid(Money amountPaid) {
        this.amountPaid = amountPaid;
    }

	public String getServicePoints() {
		return servicePoints;
	}

	public void setServicePoints (String servicePoints) {
		this.servicePoints = servicePoints;
	}

    public void setPaymentDueDate(Date paymentDueDate) {
        this.paymentDueDate = paymentDueDate;
    }

    public Discount getOrderDiscount() {
        return orderDiscount;
    }

    public String getVendorName() {
        return vendorName;
    }

	public Long getVendorId() {
		return vendorId;
	}

    public boolean isTechnicallyVoided() {
        return technicallyVoided;
    }

    public String getPaymentMethods() {
        // Kept as a fallback. Normally the constructor has already put an empty builder in place,
        // so an object with no methods returns "" either way.
        if (paymentMethodsSbuf == null) {
            return "";
        }
        return paymentMethodsSbuf.toString();
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    /**
     * A new value object on each call, combining the set document type with a credit note or
     * invoice kind taken from the sign of the gross amount.
     */
    public DetailedDocumentType getDetailedDocumentType() {
        return new DetailedDocumentType(documentType,  getInvoiceType());
    }

    private DocumentType.InvoiceType getInvoiceType() {
        // Null, zero and positive amounts all count as a regular invoice, so only a strictly
        // negative total yields CREDIT_NOTE. This holds whatever the document type is.
        if (getGrossDocumentAmount() != null && getGrossDocumentAmount().isNegative()) {
            return DocumentType.InvoiceType.CREDIT_NOTE;
        }

        return DocumentType.InvoiceType.INVOICE;
    }

    public void setDocumentType(DocumentType documentType) {
        this.documentType = documentType;
    }

    public String getOrderComment() {
        return orderComment;
    }

    public Integer getPrintCount() {
        return printCount;
    }

    public void setPrintCount(Integer printCount) {
        this.printCount = printCount;
    }

    /**
     * Appends a method name once per distinct id. For example, adding (3, "Cash") gives "Cash",
     * then (5, "Card") gives "Cash, Card", and adding id 3 again changes nothing.
     */
    public void addPaymentMethod (long paymentMethodId, String paymentMethodName) {
        boolean added = paymentMethodIds.add(paymentMethodId);
        if (added) {
            // An empty buffer, such as one left by the constructor, is replaced rather than
            // appended to, so the text never starts with a separator.
            if (paymentMethodsSbuf == null || paymentMethodsSbuf.length() == 0) {
                paymentMethodsSbuf = new StringBuilder(paymentMethodName);
            }
            else {
                paymentMethodsSbuf.append(", ").append(paymentMethodName);
            }
        }
    }

    /**
     * Replaces the whole text but leaves paymentMethodIds untouched. A later addPaymentMethod
     * therefore only skips ids added through that method.
     */
    public void setPaymentMethods (String paymentMethods) {
        paymentMethodsSbuf = new StringBuilder(paymentMethods == null ? "" : paymentMethods);
    }

    public void setNetDocumentAmount(Money netTotal) {
        netDocumentAmount = netTotal;
    }

    public Money getNetDocumentAmount() {
        return netDocumentAmount;
    }

    public Long getPurchaserPartyId() {
            return purchaserPartyId;
    }

    public boolean isHasIssuedInvoice() {
        return hasIssuedInvoice;
    }

    public Long getDeliveryReceiverPartyId() {
        return deliveryReceiverPartyId;
    }

    public Date getCreditNoteConfirmationDate() {
        return creditNoteConfirmationDate;
    }

    /**
     * Both dispatch date getters return null when no interval was supplied, which is the case for
     * every order-only overload.
     */
    public Date getDispatchFromDate() {
        if (dispatchDateInterval == null) {
            return null;
        }

        return dispatchDateInterval.getFromDate();
    }

    public Date getDispatchToDate() {
        if (dispatchDateInterval == null) {
            return null;
        }

        return dispatchDateInterval.getToDate();
    }

    public Date getPaymentDueDate() {
        return paymentDueDate;
    }

    public String getTaxReference() {
        return taxReference;
    }

    public String getProtectedTaxReference() {
        return protectedTaxReference;
    }

    public SpecialInvoiceType getSpecialInvoiceType() {
        return specialInvoiceType;
    }

    public boolean getIsExportedToAccounting() {
        return isExportedToAccounting;
    }

    public boolean getIsExportedToExternalSystem() {
        return isExportedToExternalSystem;
    }

    public Boolean isEInvoiceSent() {
        return isEInvoiceSent;
    }

    public String getEInvoiceSentDateString() {
        return this.eInvoiceSentDateString;
    }

    public String getWorkstationName() {
        return this.workstationName;
    }

    /**
     * Returns true for an empty collection or when every id is null. The first non-null purchaser
     * id becomes the reference, and null ids seen before it are ignored.
     */
    protected static boolean isSamePurchaserOnAllDocumentSummaries(Collection<DocumentSummary> documentSummaries) {
        Long purchaserId = null;
        for (DocumentSummary documentSummary : documentSummaries) {
            if (purchaserId == null) {
                purchaserId = documentSummary.getPurchaserPartyId();
            } else if (!purchaserId.equals(documentSummary.getPurchaserPartyId())) {
                return false;
            }
        }

        return true;
    }

    /**
     * One entry per summary, in the collection's iteration order. Duplicate order ids are kept,
     * since the result is a list.
     */
    protected static List<Long> getOrderIds(Collection<DocumentSummary> documentSummaries) {
        List<Long> ids = new ArrayList<Long>();
        for (DocumentSummary documentSummary : documentSummaries) {
            ids.add(documentSummary.getOrderId());
        }

        return ids;
    }

    public Date getVatDate() {
        return vatDate;
    }

    /**
     * Needs both parts to build a Money. If either is missing the result is null rather than an
     * exception.
     */
    private static Money toMoney(BigDecimal amount, Currency currency) {
        return amount != null && currency != null ? new Money(amount, currency) : null;
    }

    /**
     * Sort key and display label for a list row. It distinguishes credit notes from ordinary
     * invoices within the invoice document type.
     */
    public static class DetailedDocumentType implements Comparable<DetailedDocumentType>, Localized {
        private final DocumentType documentType;
        private final DocumentType.InvoiceType invoiceType;

        public DetailedDocumentType(DocumentType documentType, DocumentType.InvoiceType invoiceType) {
            this.documentType = documentType;
            this.invoiceType = invoiceType;
        }

        /**
         * Orders first by document type. Only ties are broken by invoice kind, so credit notes and
         * invoices of the same document type sort next to each other.
         */
        public int compareTo(DetailedDocumentType o) {
            int compare0 = this.documentType.compareTo(o.documentType);
            if (compare0 != 0) {
                return compare0;
            }

            return this.invoiceType.compareTo(o.invoiceType);
        }

        @Override
        public String toString() {
            // For invoices the label comes from the invoice kind, and for every other type from
            // the document type itself.
            if (this.documentType == DocumentType.INVOICE) {
                return invoiceType.toString();
            } else {
                return documentType.toString();
            }
        }

        @Override
        public String toLocalizedString() {
            // Only an invoice with a negative total gets the separate credit note text, looked up
            // by key with "Credit note" as the default. Every other combination, ordinary invoices
            // included, falls through to the document type's own localized name.
            if (this.documentType == DocumentType.INVOICE && invoiceType == DocumentType.InvoiceType.CREDIT_NOTE) {
                return  I18n.i18n("DocumentType.InvoiceType.CREDIT_NOTE", "Credit note");
            }

            return this.documentType.toLocalizedString();
        }
    }

    /**
     * Returns "" when there is no purchaser, without touching the database. Otherwise it loads the
     * purchaser party and returns its e-invoice option text.
     */
    public String getEInvoiceOptionText() {
        if (this.getPurchaserPartyId() == null) {
            return "";
        }
        // A fresh Hibernate session is opened on each call and closed in the finally block, even
        // if the lookup throws. Calling this for many rows therefore costs one session and one
        // query per row.
        Session session = HibernateUtils.createSession();
        try {
            Party purchaser = PartyDAO.getInstance(session).findById(
                    this.getPurchaserPartyId(), false);
            return purchaser.getEInvoiceOptionText();
        } finally {
            session.close();
        }
    }

}
