/*
 * Models an order placed with a vendor, stored through Hibernate as a kind of Order, and tracks
 * the goods receipts and received invoices that belong to it. Receiving goes through receive,
 * which adds a ReceiptEvent to the order's events and links a new ReceiptDocument to it.
 * rereceive, cancel, restore and delete later walk those events and documents to keep them in step
 * with the order lines and the order's state. Invoices are made by createInvoice, and the first
 * one not cancelled counts as the valid invoice for invoicing checks, bookkeeping saves and
 * updateInvoice. Several orders can be merged under a GROUP order whose invoice covers the
 * sub-orders' lines.
 */
package si.quasara.blagajna.order.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.Session;
import org.hibernate.annotations.Formula;
import org.hibernate.annotations.Type;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.event.ReceiptEvent;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.common.identifier.BankAccount;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.SupplierPriceList;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.data.MgOnSaveInterceptorListener;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Rows whose discriminator column holds P are loaded as purchase orders.
 */
@Entity
@DiscriminatorValue("P")
public class PurchaseOrder extends Order implements MgOnSaveInterceptorListener {

	public static final int MAX_DOCUMENT_NUMBER_LENGTH = 50;

	@Type(type = "si.quasara.blagajna.order.data.DocumentNumberUserType")
	@Column(length = 40, nullable = false)
	private DocumentNumber number;

	/**
	 * Read-only copy of the number column, filled by Hibernate from the formula on load and never
	 * written by this class; it stays null on an instance that has not been loaded from the
	 * database.
	 */
	@Type(type = "si.quasara.blagajna.order.data.DocumentNumberUserType")
	@Formula("number")
	private DocumentNumber purchaseOrderNumber;

	/**
	 * Defaults to PURCHASE for instances built by the persistence constructor; the public
	 * constructor overwrites it with the caller's type.
	 */
	@Basic(optional = false)
	@Enumerated(EnumType.STRING)
	private PurchaseOrderType purchaseOrderType = PurchaseOrderType.PURCHASE;

	@Temporal(TemporalType.TIMESTAMP)
	private Date dateOrdered;

	@ManyToOne
	private SupplierPriceList supplierPriceList;

	/** Sum of all the payments that have been made for this order. */
	@Formula("(SELECT COALESCE(SUM(p.money_paid_in_order_currency_amount), 0) FROM payments p WHERE p.order_id = id)")
	private BigDecimal paidTotalAmount;

	/**
	 * Defaults to LOCAL until a caller picks another turnover type.
	 */
	@Basic(optional = false)
	@Enumerated(EnumType.STRING)
	private PurchaseOrderTurnoverType purchaseOrderTurnoverType = PurchaseOrderTurnoverType
			.LOCAL;

	/**
	 * Sub-orders of a group order are sorted by a SubOrderComparator given the ReceiptEvent class.
	 */
	@Override
	protected Comparator<? super Order> getSubOrderComparator() {
		return new SubOrderComparator(ReceiptEvent.class);
	}

	/** Persistence constructor. */
	protected PurchaseOrder() {
	}

	public PurchaseOrder(PurchaseOrderType purchaseOrderType) {
		setPurchaseOrderType(purchaseOrderType);
	}

	@Override
	public DocumentNumber getNumber() {
		return number;
	}

	public void setNumber(DocumentNumber number) {
		this.number = number;
	}

	/**
	 * The order has no currency field of its own; it takes the currency of the first order line's
	 * net unit price. An order with no lines, or whose first line has no price, reports null, and
	 * that null also flows into getPaidTotal.
	 */
	@Override
	public Currency getCurrency() {
		if (getOrderLines().isEmpty()) {
			return null;
		}
		Money firstOrderLineNetUnitPrice = getOrderLines().iterator().next()
				.getNetUnitPrice();
		return (firstOrderLineNetUnitPrice == null ? null
				: firstOrderLineNetUnitPrice.getCurrency());
	}

	/**
	 * Called when the order is saved.
	 */
	@Override
	public boolean onSave(Serializable id, Object[] state,
			String[] propertyNames, org.hibernate.type.Type[] types) {
		// Delegates to the purchase-order numbering, which writes a number into the interceptor's
		// state array under the number property when needed; the returned flag tells Hibernate
		// whether the state was changed.
		return DocumentNumbering.PURCHASE_ORDER_NUMBERING
				.assignDocumentNumber(getSession(), state, propertyNames,
						"number", getNumber(), getCreatedTimestamp());
	}

	/**
	 * Returns the first invoice not cancelled, in the collection's iteration order, or null when
	 * there are none or all are cancelled; isInvoiced, save and updateInvoice depend on this
	 * choice.
	 */
	@Override
	public ReceivedInvoice getValidReceivedInvoice() {
		for (ReceivedInvoice invoice : getReceivedInvoices()) {
			if (!invoice.isCancelled()) {
				return invoice;
			}
		}
		return null;
	}

	/**
	 * Falls back to the group order's valid invoice only when this order has none of its own, so
	 * an invoice on a sub-order wins over the group's.
	 */
	@Override
	public ReceivedInvoice getValidLocalOrGroupReceivedInvoice() {
		ReceivedInvoice receivedInvoice = getValidReceivedInvoice();
		if (receivedInvoice != null) {
			return receivedInvoice;
		}
		if (getGroupOrder() != null) {
			return getGroupOrder().getValidReceivedInvoice();
		}
		return null;
	}

	private List<OrderLine> getTotalsCalculationOrderLines() {
		if (getSalesOrderType() == SalesOrderType.GROUP) {
			return getSubOrderOrderLines();
		} else {
			return getOrderLines().getSrcList();
		}
	}

	@Override
	public PurchaseOrderType getPurchaseOrderType() {
		return purchaseOrderType;
	}

	/**
	 * Settings come from the delivery receiver's party. When there is no receiver or its party has
	 * no settings, the global instance is returned if useGlobalsIfNull is true, otherwise null.
	 */
	@Override
	public OrganizationUnitSettings getOrgUnitSettings(
			boolean useGlobalsIfNull) {
		OrganizationUnitSettings orgUnitSettings = null;
		if (getDeliveryReceiver() != null) {
			orgUnitSettings = getDeliveryReceiver().getParty()
					.getOrganizationUnitSettings();
		}
		return (orgUnitSettings == null ? (useGlobalsIfNull ? OrganizationUnitSettings
				.getInstance()
				: null)
				: orgUnitSettings);
	}

	public void setPurchaseOrderType(PurchaseOrderType purchaseOrderType) {
		this.purchaseOrderType = purchaseOrderType;
	}

	/**
	 * Receipt documents attached to receipt events are deleted first, skipping events without a
	 * document, and only then does the superclass delete the order.
	 */
	@Override
	public void delete(Session session) {
		for (ReceiptEvent event : CollectionUtils.findAll(getEvents(),
				ReceiptEvent.class)) {
			if (event.getReceiptDocument() != null) {
				event.getReceiptDocument().delete(session);
			}
		}
		super.delete(session);
	}

	@Override
	public void save(Session session) {
		// Consignment order types require a vendor whose party is a consigner; otherwise a
		// BusinessException is raised against the vendor property before anything is saved.
		if (purchaseOrderType == PurchaseOrderType.CONSIGNMENT_INVOICE
				|| purchaseOrderType == PurchaseOrderType.CONSIGNMENT_PURCHASE) {
			if (getVendor() == null || !getVendor().getParty().isConsigner()) {
				throw new BusinessException(I18n.i18n(
						"PurchaseOrder.VendorIsNotConsigner",
						"Vendor should be consigner for selected order type!"),
						PurchaseOrder.class, "vendor");
			}
			// Every product on a consignment order gets the vendor's party as its owner and is
			// saved in the same session.
			for (OrderLine orderLine : getOrderLines()) {
				// ProductType might be saved befor this order and we may cause
				// problems here because of that.
				ProductType productType = HibernateUtils.loadInSession(session,
						orderLine.getProductType());
				productType.setOwner(getVendor().getParty());
				productType.save(session);
			}
		}
		// With bookkeeping enabled, the valid received invoice, if any, is saved before the order
		// itself.
		if (GlobalSettings.getInstance().isBookKeepingEnabled()) {
			ReceivedInvoice receivedInvoice = getValidReceivedInvoice();
			if (receivedInvoice != null) {
				receivedInvoice.save(session);
			}
		}
		super.save(session);
	}

	@Override
	public BigDecimal getPaidTotalAmount() {
		return paidTotalAmount;
	}

	/**
	 * paidTotalAmount comes from the SQL formula when the entity is loaded, so payments added in
	 * memory show only after a reload. With no payments it is 0, giving zero in the order
	 * currency, or a Money built with a null currency when the order has no lines.
	 */
	@Override
	public Money getPaidTotal() {
		return paidTotalAmount == null ? null : new Money(paidTotalAmount,
				getCurrency());
	}

	@Override
	public Collection<TaxLine> getTaxLines() {
		return OrderLine.getTaxLines(getOrderLines());
	}

	@Override
	public DocumentType getDocumentType() {
		return DocumentType.PURCHASE_ORDER;
	}

	@Override
	public boolean isGroupOrder() {
		return getPurchaseOrderType() == PurchaseOrderType.GROUP;
	}

	/**
	 * Purchase orders carry no discounts: these getters return null or an empty list, and
	 * recalculateDiscount throws.
	 */
	@Override
	public Discount getDiscount() {
		return null;
	}

	@Override
	public List<DiscountLine> getDiscountLines() {
		return Collections
				.<DiscountLine> unmodifiableList(Collections.emptyList());
	}

	@Override
	public Money getDiscountValue() {
		return null;
	}

	@Override
	public void recalculateDiscount() {
		throw new UnsupportedOperationException(
				"PurchaseOrder can't have discounts!");
	}

	/**
	 * The amount due equals the gross total with both discounts applied, as computed by the
	 * superclass.
	 */
	@Override
	public Money getAmountDue() {
		return getGrossTotalWithBothDiscounts();
	}

	/**
	 * Records one goods receipt for the given lines. A new ReceiptEvent stamped with the current
	 * user and workstation is added to the events and given the lines. A ReceiptDocument is then
	 * created, registered on the order and linked back to the event before its totals are
	 * computed. The set must be non-null and non-empty, which is checked only by assertions.
	 */
	public ReceiptDocument receive(Date timestamp,
			Set<OrderLine> orderLinesToReceive) {
		assert orderLinesToReceive != null : "orderLinesToReceive is null";
		assert !orderLinesToReceive.isEmpty() : "orderLinesToReceive is empty";

		ReceiptEvent receiptEvent = createAndAddEmptyReceiptEvent(timestamp);
		receiptEvent.addOrderLines(orderLinesToReceive);

		ReceiptDocument document = new ReceiptDocument(receiptEvent);
		addReceiptDocument(document);
		receiptEvent.setReceiptDocument(document);
		document.recalculateTotals();
		return document;
	}

	protected ReceiptEvent createAndAddEmptyReceiptEvent(Date timestamp) {
		ReceiptEvent receiptEvent = new ReceiptEvent(this, User.currentUser(),
				Workstation.currentWorkstation());
		receiptEvent.setTimestamp(timestamp);
		getEvents().add(receiptEvent);
		return receiptEvent;
	}

	/**
	 * Brings every receipt document in line with the current order lines. With addNewLines false,
	 * a document whose event would end up empty is cancelled and the others get their lines
	 * replaced. With addNewLines true, a second valid document makes the method throw, because the
	 * new lines may go into only one receipt.
	 */
	public void rereceive(boolean addNewLines) {
		boolean newLinesAlreadyAdded = false;
		for (ReceiptDocument receiptDocument : getReceiptDocuments()) {
			if (!receiptDocument.isCancelled()) {
				if (addNewLines && newLinesAlreadyAdded) {
					throw new RuntimeException(
							"addNewLines may only be true when there is only one valid receipt document!");
				}

				// A receipt that would end up empty is cancelled instead.
				if (!addNewLines
						&& receiptDocument.getReceiptEvent()
								.willBeEmptyAfterLinesAreReplaced()) {
					receiptDocument.cancel();
				} else {
					receiptDocument
							.getReceiptEvent()
							.replaceOldOrderLinesWithNewOrderLinesAndDeleteDeletedLines(
									addNewLines);
					newLinesAlreadyAdded = true;
				}
			}
			// Totals are recalculated for every document, cancelled ones included, after any
			// cancel or line replacement.
			receiptDocument.recalculateTotals();
		}
	}

	/**
	 * The invoice's old lines for this order are removed first so they are not added twice; then
	 * the current lines are added and the totals recomputed.
	 */
	@Override
	public void updateInvoice() {
		ReceivedInvoice invoice = getValidReceivedInvoice();
		if (invoice != null) {
			invoice.removeOrderLines(this);
			invoice.getOrderLines().addAll(getOrderLines());
			invoice.recalculateTotals();
		}
	}

	@Override
	public Party getBookKeepingOrganizationUnit() {
		PartySummary orgUnitSummary = getPurchaser();
		return orgUnitSummary == null ? null : orgUnitSummary.getParty();
	}

	/**
	 * The order is cancelled first, then every receipt document attached to its receipt events.
	 */
	@Override
	public void cancel(String reason) {
		super.cancel(reason);
		for (ReceiptEvent receiptEvent : CollectionUtils.findAll(getEvents(),
				ReceiptEvent.class)) {
			if (receiptEvent.getReceiptDocument() != null) {
				receiptEvent.getReceiptDocument().cancel();
			}
		}
	}

	/**
	 * Only a lone receipt document is restored; with none or with several, the documents are left
	 * untouched.
	 */
	@Override
	public void restore() {
		super.restore();
		if (getReceiptDocuments().size() == 1) {
			ReceiptDocument receiptDocument = getReceiptDocuments().iterator()
					.next();
			receiptDocument.restore();
		}
	}

	@Override
	public PurchaseOrderTurnoverType getPurchaseOrderTurnoverType() {
		return purchaseOrderTurnoverType;
	}

	public void setPurchaseOrderTurnoverType(
			PurchaseOrderTurnoverType turnoverType) {
		this.purchaseOrderTurnoverType = turnoverType;
	}

	@Override
	public Party getBookKeepingParty() {
		return getVendor() == null ? null : getVendor().getParty();
	}

	@Override
	public boolean canBeClosed() {
		return true;
	}

	@Override
	public void setProcessed(boolean processed) {
	}

	@Override
	protected void closeAutomatically() {
	}

	public Set<ReceiptEvent> getReceiptEvents() {
		return CollectionUtils.findAll(getEvents(), ReceiptEvent.class);
	}

	/**
	 * Union of the lines of all receipt events; a line received in two events appears once.
	 */
	public Set<OrderLine> getReceivedOrderLines() {
		Set<OrderLine> set = new HashSet<>();
		for (ReceiptEvent receiptEvent : getReceiptEvents()) {
			set.addAll(receiptEvent.getOrderLines());
		}
		return set;
	}

	/**
	 * Order lines minus received lines, matched by equals. For example, lines A, B and C with A
	 * and C received leave [B]. isReceivedFully is true when this list is empty, which also holds
	 * for an order with no lines.
	 */
	public List<OrderLine> getUnreceivedOrderLines() {
		List<OrderLine> unreceivedOrderLines = new ArrayList<>(getOrderLines());
		unreceivedOrderLines.removeAll(getReceivedOrderLines());
		return unreceivedOrderLines;
	}

	public void assertNotInvoiced() {
		if (isInvoiced()) {
			throw new UserException(
					I18n.i18n("OrderEventsSet.OrderAlreadyHasAReceivedInvoiceException",
							"All lines of this order have already been invoiced."));
		}
	}

	public void checkIfAlreadyReceivedFully() {
		if (isReceivedFully()) {
			throw new UserException(
					I18n.i18n(
							"OrderEventsSet.OrderWasAlreadyReceivedInFull",
							"All lines of this order have already been received."));
		}
	}

	public boolean isReceivedFully() {
		return getUnreceivedOrderLines().isEmpty();
	}

	public boolean isInvoiced() {
		return getValidReceivedInvoice() != null;
	}

	/**
	 * Latest timestamp among the receipt documents of this order's receipt events, skipping events
	 * without a document; null when none are found.
	 */
	public Date findLastGoodsReceivedDate() {
		Date lastGoodsReceivedDate = null;
		for (ReceiptEvent receiptEvent : getReceiptEvents()) {
			if (receiptEvent.getReceiptDocument() == null) {
				continue;
			}
			Date receivedDate = receiptEvent.getReceiptDocument()
					.getDocumentTimestamp();
			if (lastGoodsReceivedDate == null
					|| lastGoodsReceivedDate.before(receivedDate)) {
				lastGoodsReceivedDate = receivedDate;
			}
		}
		return lastGoodsReceivedDate;
	}

	/**
	 * Latest receipt date across the given orders, ignoring orders that have none; an empty
	 * collection gives null.
	 */
	public static Date findLastGoodsReceivedDate(
			Collection<PurchaseOrder> orders) {
		Date lastGoodsReceivedDate = null;
		for (PurchaseOrder po : orders) {
			Date date = po.findLastGoodsReceivedDate();
			if (date != null && (lastGoodsReceivedDate == null
					|| lastGoodsReceivedDate.before(date))) {
				lastGoodsReceivedDate = date;
			}
		}
		return lastGoodsReceivedDate;
	}

	@Override
	public SupplierPriceList getSupplierPriceList() {
		return supplierPriceList;
	}

	public void setSupplierPriceList(SupplierPriceList supplierPriceList) {
		this.supplierPriceList = supplierPriceList;
	}

	/**
	 * Builds a GROUP order over at least two orders. Vendor, purchaser and delivery receiver are
	 * copied from the first order, which must have all three set, and the current user becomes the
	 * sales agent. Adding the sub-orders also forces the GROUP type through addSubOrderInternal.
	 */
	public static PurchaseOrder createGroupOrder(
			List<PurchaseOrder> orders) {
		assert orders.size() > 1;

		PurchaseOrder firstSubOrder = orders.get(0);

		PurchaseOrder groupOrder = new PurchaseOrder(
				PurchaseOrderType.GROUP);
		groupOrder.setVendor(PartySummary.create(firstSubOrder.getVendor()
				.getParty()));
		groupOrder.setPurchaser(PartySummary.create(firstSubOrder
				.getPurchaser().getParty()));
		groupOrder.setDeliveryReceiver(PartySummary.create(firstSubOrder
				.getDeliveryReceiver().getParty()));
		groupOrder.setSalesAgent(PartySummary.create(User.currentUser()
				.getParty()));

		groupOrder.addSubOrders(orders);
		groupOrder.setProcessed(true);
		return groupOrder;
	}

	/**
	 * The invoice covers the sub-orders' lines for a group order and this order's own lines
	 * otherwise. A null invoiceNumber leaves the number as the ReceivedInvoice constructor set it.
	 * Totals are computed before the invoice is added to the order.
	 */
	public ReceivedInvoice createInvoice(DocumentNumber invoiceNumber,
			Date invoiceReceivedDate, Date goodsReceivedDate,
			String originalInvoiceNumber, Date invoiceDate, Date paymentDueDate,
			PaymentReference paymentReference, BankAccount bankAccount) {
		ReceivedInvoice invoice = new ReceivedInvoice(this, isGroupOrder() ? getSubOrderOrderLines() :getOrderLines());
		if (invoiceNumber != null) {
			invoice.setNumber(invoiceNumber);
		}
		invoice.setInvoiceReceivedDate(invoiceReceivedDate);
		invoice.setGoodsReceivedDate(goodsReceivedDate);
		invoice.setInvoiceNumber(originalInvoiceNumber);
		invoice.setDocumentTimestamp(invoiceDate);
		invoice.setPaymentDueDate(paymentDueDate);
		invoice.setPaymentReference(paymentReference);
		invoice.setBankAccount(bankAccount);
		invoice.recalculateTotals();
		addReceivedInvoice(invoice);
		return invoice;
	}

	/**
	 * Adding any sub-order turns this order into a GROUP order before the superclass links it.
	 */
	@Override
	public void addSubOrderInternal(Order order) {
		setPurchaseOrderType(PurchaseOrderType.GROUP);
		super.addSubOrderInternal(order);
	}
}
