/*
 * Builds a flat row for listing a purchase order, either from a loaded Order entity or from
 * separate column values passed to the long constructor. The Order constructor hands the shared
 * fields to the long constructor, then fills in document numbers, joined payment method names and
 * invoice date from the entity. update repeats that refresh on an existing row. The first receipt
 * document and the valid received invoice supply dates and numbers, and null stands in when either
 * is absent. Static helpers turn a set of entities into rows and turn rows back into entities
 * loaded through a Hibernate session.
 */
package si.quasara.blagajna.order.gui.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.dao.PurchaseOrderDAO;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.PurchaseOrder;
import si.quasara.blagajna.order.data.PurchaseOrderType;
import si.quasara.blagajna.order.data.ReceiptDocument;
import si.quasara.blagajna.order.data.ReceivedInvoice;
import si.quasara.blagajna.order.gui.DocumentNumber;

public class PurchaseOrderSummary extends OrderSummary {
	private DocumentNumber receiptDocumentNumber;
	private DocumentNumber invoiceNumber;
        private String dispatchDocumentNumber;
        private String invoiceDocumentNumber;
	private Date invoiceDate;
	private PurchaseOrderType type;
	private String paymentMethods;
	private boolean exportedToEbank;

	protected PurchaseOrderSummary() {
	}

	/**
	 * Passes null for paymentMethods so that findPaymentMethods starts empty and builds the list
	 * itself. The export flag is passed as 1 or 0 because the long constructor takes a long.
	 */
	public PurchaseOrderSummary(Order order) {
		this(order.getId(), order.getNumber(), order.getPurchaseOrderType(), order.getStatus(), order.getTermsAndConditions(),
				order.getVendor() == null ? null : order.getVendor().getParty().getName(),
				order.getSalesAgent() == null ? null : order.getSalesAgent().getFormattedName(),
				order.getPaymentReceiver() == null ? null : order.getPaymentReceiver().getParty().getName(),
				order.getOrderInitiator() == null ? null : order.getOrderInitiator().getParty().getName(),
				order.getPurchaser() == null ? null : order.getPurchaser().getParty().getName(),
				order.getDeliveryReceiver() == null ? null : order.getDeliveryReceiver().getParty().getName(),
				order.getCreatedTimestamp(), order.getSalesChannelName(), order.getComment(), order.getDescription(),
				order.getGrossTotal(), order.getNetTotal(), order.getPaidTotalAmount(),
				order.getReceiptDocuments().isEmpty() ? null : order.getReceiptDocuments().iterator().next().getDocumentTimestamp(),
				null,
				order.getValidReceivedInvoice() == null ? null : order.getValidReceivedInvoice().getPaymentDueDate(),
				order.getValidReceivedInvoice() != null && order.getValidReceivedInvoice().isExportedToEbank() ? 1 : 0
		);
		setDocumentNumbers(order);
		findPaymentMethods(order);
		setInvoiceDate(order.getValidReceivedInvoice() == null ? null : order.getValidReceivedInvoice().getDocumentTimestamp());
	}

	/**
	 * Any positive exportedToEbank counts as exported: 2 or 1 gives true, 0 gives false. The
	 * paymentMethods string is stored as given, with no parsing.
	 */
	public PurchaseOrderSummary(Long id, DocumentNumber number, PurchaseOrderType type, OrderStatus status, String termsAndConditions,
								String vendorName, String salesAgentName, String paymentReceiverName, String orderInitiatorName, String purchaserName,
								String deliveryReceiverName, Date createdTimestamp, String salesChannel,
								String comment, String description, Money grossTotal, Money netTotal, BigDecimal paidTotalAmount,
								Date dateReceived, String paymentMethods, Date dueDate, long exportedToEbank) {
		super(id, number, status, termsAndConditions, vendorName, salesAgentName, paymentReceiverName, orderInitiatorName, purchaserName, deliveryReceiverName, createdTimestamp, salesChannel, comment, description, grossTotal, netTotal, paidTotalAmount, null, dateReceived, dueDate);
		this.type = type;
		this.paymentMethods = paymentMethods;
		this.exportedToEbank = exportedToEbank > 0;
	}

	public DocumentNumber getReceiptDocumentNumber() {
		return receiptDocumentNumber;
	}

	public void setReceiptDocumentNumber(DocumentNumber receiptDocumentNumber) {
		this.receiptDocumentNumber = receiptDocumentNumber;
	}

	public DocumentNumber getInvoiceNumber() {
		return invoiceNumber;
	}

	public void setInvoiceNumber(DocumentNumber invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public Date getInvoiceDate() {
		return invoiceDate;
	}

	public void setInvoiceDate(Date invoiceDate) {
		this.invoiceDate = invoiceDate;
	}

	public String getPaymentMethods() {
		return paymentMethods;
	}

	@Override
	public PurchaseOrder getDataObject(Session session) {
		// Each call does a fresh lookup by the stored id in the given session, so the returned
		// entity belongs to that session.
		return PurchaseOrderDAO.getInstance(session).findById(getId(), false);
	}

	public Class<Order> getDataClass() {
		return Order.class;
	}

	@Override
	public void update(Order orderData) {
		// The cast throws ClassCastException for any Order that is not a PurchaseOrder, before any
		// field is changed.
		PurchaseOrder order = (PurchaseOrder) orderData;
		super.update(order);
		setNumber(order.getNumber());
		setDateReceived(order.getReceiptDocuments().isEmpty() ? null : order.getReceiptDocuments().iterator().next().getDocumentTimestamp());
		setDocumentNumbers(order);
		// Must come before findPaymentMethods, which appends to the current value. Without the
		// reset, each update would add the names again, for example "Cash" would become "Cash,
		// Cash".
		paymentMethods = null;
		findPaymentMethods(order);
		setInvoiceDate(order.getValidReceivedInvoice() == null ? null : order.getValidReceivedInvoice().getDocumentTimestamp());
		exportedToEbank = (order.getValidReceivedInvoice() != null && order.getValidReceivedInvoice().isExportedToEbank());
	}

	/**
	 * Clears the due date to null when there is no valid received invoice, so a stale date from an
	 * earlier invoice does not remain.
	 */
	protected void updatePaymentDueDate(Order order) {
		ReceivedInvoice receivedInvoice = order.getValidReceivedInvoice() == null ? null : order.getValidReceivedInvoice();
		setPaymentDueDate(receivedInvoice == null ? null : receivedInvoice.getPaymentDueDate());
	}
        
        private void setDocumentNumbers(Order order) {
            // Which receipt document counts as first depends on the collection's iteration order.
            // The same rule is used for dateReceived, so the number and the date come from the
            // same document.
            ReceiptDocument receiptDocument = (order.getReceiptDocuments().isEmpty()?null:order.getReceiptDocuments().iterator().next());
            ReceivedInvoice receivedInvoice = order.getValidReceivedInvoice();
            setReceiptDocumentNumber(receiptDocument==null?null:receiptDocument.getNumber());
            setDispatchDocumentNumber(receiptDocument==null?null:receiptDocument.getDispatchDocumentNumber());
            setInvoiceDocumentNumber(receivedInvoice==null?null:receivedInvoice.getInvoiceNumber());
        }

    public void setDispatchDocumentNumber(String dispatchDocumentNumber) {
        this.dispatchDocumentNumber = dispatchDocumentNumber;
    }

    public void setInvoiceDocumentNumber(String invoiceDocumentNumber) {
        this.invoiceDocumentNumber = invoiceDocumentNumber;
    }

    public String getDispatchDocumentNumber() {
        return dispatchDocumentNumber;
    }

    public String getInvoiceDocumentNumber() {
        return invoiceDocumentNumber;
    }

    public PurchaseOrderType getType() {
		return type;
	}

	/**
	 * Joins names in payment iteration order with ", ". For example, payments by Cash then Card
	 * give "Cash, Card". With no payments the field keeps its current value, which is null when
	 * called from the constructor or from update.
	 */
	private void findPaymentMethods(Order order) {
		for (Payment payment : order.getPayments()) {
			paymentMethods = paymentMethods == null ? payment.getPaymentMethod().getName()
					: paymentMethods + ", " + payment.getPaymentMethod().getName();
		}
	}

	/**
	 * With nothing paid, the result is the negated gross total: a gross of 100 gives -100.
	 * Otherwise it is paid minus gross: paid 80 against gross 100 gives -20.
	 */
	public Money getDifference() {
		if (paidTotalAmount == null)
			return grossTotal == null ? null : grossTotal.negate();
		else
			return paidTotalAmount.subtract(grossTotal);
	}

	public boolean isExportedToEbank() {
		return exportedToEbank;
	}

	/**
	 * Builds one row per order in the set's iteration order, using the Order constructor for each.
	 */
	public static Collection<PurchaseOrderSummary> createListOfSummaries(Set<PurchaseOrder> orders) {
		List<PurchaseOrderSummary> list = new ArrayList<>();
		for (PurchaseOrder order : orders)
			list.add(new PurchaseOrderSummary(order));
		return list;
	}

	/**
	 * Does one DAO lookup per summary, in the order of the given collection, all in the same
	 * session.
	 */
	public static Collection<? extends PurchaseOrder> getPurchaseOrders(
		Collection<PurchaseOrderSummary> summaries, Session session) {
		List<PurchaseOrder> list = new ArrayList<>();
		for (PurchaseOrderSummary summary : summaries)
			list.add(summary.getDataObject(session));
		return list;
	}
}
