/*
 * Holds a flat snapshot of one sales document and its order for display: ids, number, parties,
 * totals, payments, fiscal and e-invoice data. The public constructors fill in defaults (nulls,
 * empty strings, false) and hand off through a chain that ends in the private constructor that
 * assigns every field. One constructor reads straight from a SalesOrder and Invoice; the others
 * take plain values. After construction, callers set the document type and may add payment methods
 * one by one; both affect what the getters return. getEInvoiceOptionText is the only member that
 * goes to the database, through its own Hibernate session.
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
import si.quasara.fiscalisation.cro.CroTaxReference;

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
	
	private Money grossDocumentAmount;
	private Money netDocumentAmount; 
	private Money amountPaid;  // amount recorded as paid
	private String servicePoints;
	protected Discount orderDiscount;
	/**
	 * Text shown as the payment-method list; the constructors always give it a builder (empty for
	 * null input), and addPaymentMethod appends to it.
	 */
	private StringBuilder paymentMethodsSbuf;
	/**
	 * Ids whose names are already in the text, so a repeated id is appended only once.
	 */
	protected Set<Long> paymentMethodIds = new HashSet<Long>();
	/**
	 * No constructor sets this; it stays null until setDocumentType is called.
	 */
	private DocumentType documentType;
	protected String orderComment;
	protected Integer printCount;
	
	/**
	 * True only when a constructor passes Boolean.TRUE; the chain stores null as false.
	 */
	private boolean hasIssuedInvoice;
	
	// EInvoice
	private Date creditNoteConfirmationDate;
	/**
	 * May be null; the dispatch date getters then return null instead of dereferencing it.
	 */
	private DateTimeInterval dispatchDateInterval;
	private Date paymentDueDate;
	
	// Fiscalisation
	private String taxReference;
	private String protectedTaxReference;
	private Date vatDate;
	
	private boolean isExportedToAccounting;
	private SpecialInvoiceType specialInvoiceType;
	
	private boolean technicallyVoided;

	/**
	 * The order's vendor, vendor party and sales agent are dereferenced, so they must be non-null;
	 * purchaser and delivery receiver are optional and give null ids and names when absent. The
	 * special invoice type travels as its enum name and is parsed back one step down the chain.
	 * That step also marks the summary as having an issued invoice.
	 */
	public DocumentSummary(SalesOrder order, Invoice invoice) {
		this(
				order.getId(), 
				invoice.getId(), 
				invoice.getNumber(), 
				invoice.isCancelled(), 
				invoice.getDocumentTimestamp(), 
				order.getDiscount(), 
				order.getVendorParty().getId(), 
				order.getVendor().getName(), 
				order.getSalesAgent().getName(), 
				order.getPurchaser() != null ? order.getPurchaserParty().getId() : null, 
				order.getPurchaser() != null ? order.getPurchaser().getName() : null, 
				order.getDeliveryReceiver() != null ? order.getDeliveryReceiverParty().getId() : null, 
				order.getDeliveryReceiver() != null ? order.getDeliveryReceiver().getName() : null, 
				order.getComment(), 
				invoice.getPrintCount(),
				invoice.getGrossTotal(),
				invoice.getNetTotal(),
				order.getPaidTotalAmount(),
				order.getCurrency(),
				"",
				"",
				invoice.getCreditNoteConfirmationDate(),
				invoice.getDispatchDateInterval(),
				invoice.getPaymentDueDate(),
				invoice.getTaxReference(),
				invoice.getVatTimestamp(),
				invoice.getProtectedTaxReference(),
				invoice.isExportedToAccounting(),
				invoice.getSpecialInvoiceType() == null ? null : invoice.getSpecialInvoiceType().name(),
				invoice.isTechnicallyVoided()
		);
	}

	/**
	 * Takes the order-level fields only; the twelve nulls reach the 27-argument constructor, so
	 * the amounts are null, the payment-method text is empty, and the issued-invoice and
	 * technically-voided flags are false.
	 */
	public DocumentSummary(
			long orderId, 
			long documentId, 
			DocumentNumber number, 
			boolean cancelled, 
			Date documentTimestamp, 
			Discount orderDiscount, 
			Long vendorId, 
			String vendorName, 
			String salesAgentName, 
			Long purchaserId, 
			String purchaserName, 
			Long deliveryReceiverPartyId, 
			String deliveryReceiverName, 
			String orderComment, 
			Integer printCount) {
		
		this(
				orderId, 
				documentId, 
				number, 
				cancelled, 
				documentTimestamp, 
				orderDiscount, 
				vendorId, 
				vendorName, 
				salesAgentName, 
				purchaserId, 
				purchaserName, 
				deliveryReceiverPartyId, 
				deliveryReceiverName, 
				orderComment, 
				printCount, 
				null, 
				null,
				null, 
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null);
		
	}
	
	/**
	 * The paid amount becomes Money only when both the amount and the currency are present. A null
	 * or empty type string leaves specialInvoiceType null, while any other string must match a
	 * SpecialInvoiceType constant or valueOf throws. hasIssuedInvoice is always passed as true
	 * here.
	 */
	public DocumentSummary(
			long orderId, 
			long documentId, 
			DocumentNumber number, 
			boolean cancelled, 
			Date documentTimestamp, 
			Discount orderDiscount, 
			Long vendorId, 
			String vendorName, 
			String salesAgentName, 
			Long purchaserId, 
			String purchaserName, 
			Long deliveryReceiverPartyId, 
			String deliveryReceiverName, 
			String orderComment, 
			Integer printCount, 
			Money grossDocumentTotal,
			Money netDocumentTotal,
			BigDecimal amountPaid,
			Currency currency,
			String paymentMethods,
			String servicePoints,
			Date creditNoteConfirmationDate,
			DateTimeInterval dispatchDateInterval,
			Date paymentDueDate,
			String taxReference,
			Date vatDate,
			String protectedTaxReference,
			boolean isExportedToAccounting,
			String specialInvoiceTypeString,
			Boolean technicallyVoided) {
		
		this(
				orderId, 
				documentId, 
				number, 
				cancelled, 
				documentTimestamp, 
				orderDiscount, 
				vendorId, 
				vendorName, 
				salesAgentName, 
				purchaserId, 
				purchaserName, 
				deliveryReceiverPartyId, 
				deliveryReceiverName, 
				orderComment, 
				printCount, 
				grossDocumentTotal, 
				netDocumentTotal, 
				toMoney(amountPaid, currency), 
				paymentMethods, 
				servicePoints,
				creditNoteConfirmationDate,
				dispatchDateInterval,
				paymentDueDate,
				taxReference,
				vatDate,
				protectedTaxReference,
				isExportedToAccounting,
				StringUtils.isEmptyOrNull(specialInvoiceTypeString) ? null : SpecialInvoiceType.valueOf(specialInvoiceTypeString),
				true,
				technicallyVoided);
		
	}

	/**
	 * Converts the paid amount to Money, then goes through the 21-argument constructor, which adds
	 * null e-invoice and fiscal fields.
	 */
	public DocumentSummary(
			long orderId, 
			long documentId, 
			DocumentNumber number, 
			boolean cancelled, 
			Date documentTimestamp, 
			Discount orderDiscount, 
			Long vendorId, 
			String vendorName, 
			String salesAgentName, 
			Long purchaserId, 
			String purchaserName, 
			Long deliveryReceiverPartyId, 
			String deliveryReceiverName, 
			String orderComment, 
			Integer printCount, 
			Money grossTotal,
			Money netTotal,
			BigDecimal amountPaid,
			Currency currency,
			String paymentMethods,
			String servicePoints,
			Boolean hasIssuedInvoice) {
		
		this(
				orderId, 
				documentId, 
				number, 
				cancelled, 
				documentTimestamp, 
				orderDiscount, 
				vendorId, 
				vendorName, 
				salesAgentName, 
				purchaserId, 
				purchaserName, 
				deliveryReceiverPartyId, 
				deliveryReceiverName, 
				orderComment, 
				printCount, 
				grossTotal, 
				netTotal, 
				toMoney(amountPaid, currency), 
				paymentMethods, 
				servicePoints, 
				hasIssuedInvoice);
	}
	
	/**
	 * The seven nulls cover the credit-note date, dispatch interval, due date, tax references, VAT
	 * date and special type; hasIssuedInvoice is passed through unchanged.
	 */
	public DocumentSummary(
			long orderId, 
			long documentId, 
			DocumentNumber number, 
			boolean cancelled, 
			Date documentTimestamp, 
			Discount orderDiscount, 
			Long vendorId, 
			String vendorName, 
			String salesAgentName, 
			Long purchaserId, 
			String purchaserName, 
			Long deliveryReceiverPartyId, 
			String deliveryReceiverName, 
			String orderComment, 
			Integer printCount, 
			Money grossDocumentTotal,
			Money netDocumentTotal,
			Money amountPaid,
			String paymentMethods,
			String servicePoints,
			Boolean hasIssuedInvoice) {
		
		this(
				orderId, 
				documentId, 
				number, 
				cancelled, 
				documentTimestamp, 
				orderDiscount, 
				vendorId, 
				vendorName, 
				salesAgentName, 
				purchaserId, 
				purchaserName, 
				deliveryReceiverPartyId, 
				deliveryReceiverName, 
				orderComment, 
				printCount, 
				grossDocumentTotal, 
				netDocumentTotal, 
				amountPaid, 
				paymentMethods, 
				servicePoints, 
				null, 
				null,
				null,
				null,
				null,
				null,
				null,
				hasIssuedInvoice);
	}
	
	/**
	 * Fixes exportedToAccounting and technicallyVoided to false, and passes null for
	 * hasIssuedInvoice, which the final constructor stores as false.
	 */
	private DocumentSummary(
			long orderId, 
			long documentId, 
			DocumentNumber number, 
			boolean cancelled, 
			Date documentTimestamp, 
			Discount orderDiscount, 
			Long vendorId, 
			String vendorName, 
			String salesAgentName, 
			Long purchaserPartyId, 
			String purchaserName, 
			Long deliveryReceiverPartyId, 
			String deliveryReceiverName, 
			String orderComment, 
			Integer printCount, 
			Money grossDocumentAmount,
			Money netDocumentAmount,
			Money amountPaid,
			String paymentMethods,
			String servicePoints,
			Date creditNoteConfirmationDate,
			DateTimeInterval dispatchDateInterval,
			Date paymentDueDate,
			String taxReference,
			Date vatDate,
			String protectedTaxReference,
			SpecialInvoiceType specialInvoiceType) {
		
		this(
				orderId, 
				documentId, 
				number, 
				cancelled, 
				documentTimestamp, 
				orderDiscount, 
				vendorId, 
				vendorName, 
				salesAgentName, 
				purchaserPartyId, 
				purchaserName, 
				deliveryReceiverPartyId, 
				deliveryReceiverName, 
				orderComment, 
				printCount, 
				grossDocumentAmount,
				netDocumentAmount,
				amountPaid, 
				paymentMethods, 
				servicePoints, 
				creditNoteConfirmationDate, 
				dispatchDateInterval, 
				paymentDueDate, 
				taxReference,
				vatDate,
				protectedTaxReference, 
				false, 
				specialInvoiceType, 
				null,
				false);
	}

	/**
	 * Same as the 27-argument form, but keeps the caller's hasIssuedInvoice.
	 */
	private DocumentSummary(
			long orderId, 
			long documentId, 
			DocumentNumber number, 
			boolean cancelled, 
			Date documentTimestamp, 
			Discount orderDiscount, 
			Long vendorId, 
			String vendorName, 
			String salesAgentName, 
			Long purchaserPartyId, 
			String purchaserName, 
			Long deliveryReceiverPartyId, 
			String deliveryReceiverName, 
			String orderComment, 
			Integer printCount, 
			Money grossDocumentAmount,
			Money netDocumentAmount,
			Money amountPaid,
			String paymentMethods,
			String servicePoints,
			Date creditNoteConfirmationDate,
			DateTimeInterval dispatchDateInterval,
			Date paymentDueDate,
			String taxReference,
			Date vatDate,
			String protectedTaxReference,
			SpecialInvoiceType specialInvoiceType,
			Boolean hasIssuedInvoice) {
		
		this(
				orderId, 
				documentId, 
				number, 
				cancelled, 
				documentTimestamp, 
				orderDiscount, 
				vendorId, 
				vendorName, 
				salesAgentName, 
				purchaserPartyId, 
				purchaserName, 
				deliveryReceiverPartyId, 
				deliveryReceiverName, 
				orderComment, 
				printCount, 
				grossDocumentAmount,
				netDocumentAmount,
				amountPaid, 
				paymentMethods, 
				servicePoints, 
				creditNoteConfirmationDate, 
				dispatchDateInterval, 
				paymentDueDate, 
				taxReference,
				vatDate,
				protectedTaxReference, 
				false, 
				specialInvoiceType, 
				hasIssuedInvoice,
				false);
	}

	/**
	 * The end of every constructor chain and the only place that assigns all fields; number must
	 * be non-null because its cancelled flag is set here.
	 */
	private DocumentSummary(
			long orderId, 
			long documentId, 
			DocumentNumber number, 
			boolean cancelled, 
			Date documentTimestamp, 
			Discount orderDiscount, 
			Long vendorId, 
			String vendorName, 
			String salesAgentName, 
			Long purchaserPartyId, 
			String purchaserName, 
			Long deliveryReceiverPartyId, 
			String deliveryReceiverName, 
			String orderComment, 
			Integer printCount, 
			Money grossDocumentAmount,
			Money netDocumentAmount,
			Money amountPaid,
			String paymentMethods,
			String servicePoints,
			Date creditNoteConfirmationDate,
			DateTimeInterval dispatchDateInterval,
			Date paymentDueDate,
			String taxReference,
			Date vatDate,
			String protectedTaxReference,
			boolean isExportedToAccounting,
			SpecialInvoiceType specialInvoiceType,
			Boolean hasIssuedInvoice,
			Boolean technicallyVoided) {
		
		this.orderId = orderId;
		this.documentId = documentId;
		this.documentNumber = number;
		this.cancelled = cancelled;
		// Copies the cancelled flag into the number object at construction only; a later
		// setCancelled changes just this summary's field.
		this.documentNumber.setCancelled(cancelled);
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
		// Goes through the setter so that a null list becomes an empty builder rather than a null
		// one.
		this.setPaymentMethods(paymentMethods);
		this.setServicePoints(servicePoints);
		
		this.creditNoteConfirmationDate = creditNoteConfirmationDate;
		this.dispatchDateInterval = dispatchDateInterval;
		this.paymentDueDate = paymentDueDate;
		this.taxReference = taxReference;
		this.protectedTaxReference = protectedTaxReference;
		this.vatDate = vatDate;
		this.isExportedToAccounting = isExportedToAccounting;
		this.specialInvoiceType = specialInvoiceType;
		// Unboxes safely: null and FALSE both give false.
		this.hasIssuedInvoice = hasIssuedInvoice != null && hasIssuedInvoice;
		this.technicallyVoided = technicallyVoided != null && technicallyVoided;
	}

	public long getOrderId() {
		return orderId;
	}

	public long getDocumentId() {
		return documentId;
	}

	/**
	 * On every call where fiscalisation is on and the type is INVOICE, installs the fiscal
	 * invoice-number formatter on the shared DocumentNumber. The number's formatting therefore
	 * depends on setDocumentType having been called first.
	 */
	public DocumentNumber getDocumentNumber() {
		if (documentNumber != null && GlobalSettings.getInstance().isFiscalisationNeeded() &&
				documentType != null && documentType.equals(DocumentType.INVOICE)){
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
	 * Rounds the gross amount before subtracting what was paid, e.g. gross 100.00 and paid 60.00
	 * gives 40.00; with no gross amount the result is null.
	 */
	public Money getPaymentDifference() {
		return grossDocumentAmount == null ? null : grossDocumentAmount.round().subtract(amountPaid);
	}

	/**
	 * Replaces the number object without copying the cancelled flag into it.
	 */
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

	public void setServicePoints(String servicePoints) {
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

	/**
	 * Returns an empty string when no builder exists yet.
	 */
	public String getPaymentMethods() {
		if (paymentMethodsSbuf == null) {
			return "";
		}
		return paymentMethodsSbuf.toString();
	}

	public DocumentType getDocumentType() {
		return documentType;
	}
	
	/**
	 * Pairs the stored document type, which may be null, with an invoice type taken from the sign
	 * of the gross amount.
	 */
	public DetailedDocumentType getDetailedDocumentType() {
		return new DetailedDocumentType(documentType, getInvoiceType());
	}
	
	/**
	 * A negative gross amount means CREDIT_NOTE; a missing or non-negative amount means INVOICE,
	 * e.g. gross -12.50 gives CREDIT_NOTE.
	 */
	private DocumentType.InvoiceType getInvoiceType() {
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
	 * Set.add returns false for an id already seen, so the name is skipped then. For example,
	 * adding id 3 "Cash", then id 5 "Card", then id 3 again gives "Cash, Card". When the builder
	 * is empty, the name starts a new builder with no leading separator.
	 */
	public void addPaymentMethod(long paymentMethodId, String paymentMethodName) {
		boolean added = this.paymentMethodIds.add(paymentMethodId);
		if (added) {
			if (this.paymentMethodsSbuf != null && this.paymentMethodsSbuf.length() != 0) {
				this.paymentMethodsSbuf.append(", ").append(paymentMethodName);
			} else {
				this.paymentMethodsSbuf = new StringBuilder(paymentMethodName);
			}
		}
	}

	/**
	 * Replaces the text but does not clear paymentMethodIds, so ids added earlier are still
	 * skipped by addPaymentMethod.
	 */
	public void setPaymentMethods(String paymentMethods) {
		this.paymentMethodsSbuf = new StringBuilder(paymentMethods == null ? "" : paymentMethods);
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
	
	/**
	 * Parses the stored tax reference again on each call; nothing is cached.
	 */
	public String getJir() {
		return new CroTaxReference(getTaxReference()).getJir();
	}
	
	public String getZki() {
		return new CroTaxReference(getTaxReference()).getZascitniKod();
	}
	
	public SpecialInvoiceType getSpecialInvoiceType() {
		return specialInvoiceType;
	}
	
	public boolean getIsExportedToAccounting() {
		return isExportedToAccounting;
	}
	
	/**
	 * Summaries with a null purchaser id are skipped until the first non-null id is found; after
	 * that, any id that differs, including null, gives false. For example, [null, 7, 7] gives true
	 * and [7, null] gives false. An empty collection gives true.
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
	 * Adds one id per summary in iteration order and keeps duplicates, so several documents of one
	 * order repeat its id.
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
	 * Returns null when either the amount or the currency is missing.
	 */
	private static Money toMoney(BigDecimal amountPaid, Currency currency) {
		return amountPaid != null && currency != null ? new Money(amountPaid, currency) : null;
	}
	
	/**
	 * A document type refined by invoice or credit-note kind, used for sorting and labelling
	 * summaries.
	 */
	public static class DetailedDocumentType implements Comparable<DetailedDocumentType>, Localized {
		private final DocumentType documentType;
		private final DocumentType.InvoiceType invoiceType;

		public DetailedDocumentType(DocumentType documentType, DocumentType.InvoiceType invoiceType) {
			this.documentType = documentType;
			this.invoiceType = invoiceType;
		}
		
		/**
		 * Orders by document type, then by invoice type, both in enum declaration order.
		 */
		@Override
		public int compareTo(DetailedDocumentType o) {
			int compare0 = documentType.compareTo(o.documentType);
			if (compare0 != 0) {
				return compare0;
			}
			return invoiceType.compareTo(o.invoiceType);
		}
		
		/**
		 * Only invoices show the finer invoice or credit-note kind; other document types show
		 * their own name.
		 */
		@Override
		public String toString() {
			if (documentType == DocumentType.INVOICE) {
				return invoiceType.toString();
			}
			return documentType.toString();
		}
		
		/**
		 * Only an invoice with credit-note kind gets its own translated label; plain invoices and
		 * other types use the document type's localized text.
		 */
		@Override
		public String toLocalizedString() {
			if (documentType == DocumentType.INVOICE && invoiceType == DocumentType.InvoiceType.CREDIT_NOTE) {
				return I18n.i18n("DocumentType.InvoiceType.CREDIT_NOTE", "Credit note");
			}
			return documentType.toLocalizedString();
		}
	}
	
	/**
	 * Returns an empty string when there is no purchaser, without opening a session. Otherwise it
	 * opens a session for this call alone and closes it in finally, even when the lookup throws.
	 */
	public String getEInvoiceOptionText() {
		if (getPurchaserPartyId() == null) {
			return "";
		}
		Session session = HibernateUtils.createSession();
		try {
			Party purchaser = PartyDAO.getInstance(session).findById(getPurchaserPartyId(), false);
			return purchaser.getEInvoiceOptionText();
		} finally {
			session.close();
		}
	}
}
