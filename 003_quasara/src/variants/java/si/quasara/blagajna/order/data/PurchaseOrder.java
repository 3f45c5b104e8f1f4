/*
 * Persists and manages a purchase order placed with a vendor, as the Order subclass whose rows
 * carry their own discriminator value. On save, Hibernate calls onSave to number the document.
 * save() first enforces the consignment rules, moves product ownership to the vendor and saves the
 * valid received invoice, then hands over to the parent. Goods arrive through receive(), which
 * builds a ReceiptEvent and a ReceiptDocument from chosen order lines, and rereceive(), cancel(),
 * delete() and restore() keep those documents in step with the order. Invoicing builds a
 * ReceivedInvoice over the order's lines, or over the sub-orders' lines for a group order.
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

@Entity
@DiscriminatorValue("P")
public class PurchaseOrder extends Order implements MgOnSaveInterceptorListener {

  public static final int MAX_DOCUMENT_NUMBER_LENGTH = 50;

  /**
   * Stored through a custom Hibernate user type and not nullable, so it must hold a value before
   * insert. onSave passes its current value and the Hibernate state to the purchase order
   * numbering routine.
   */
  @Type(type = "si.quasara.blagajna.order.data.DocumentNumberUserType")
  @Column(length = 40, nullable = false)
  private DocumentNumber number;

  /**
   * Read-only mirror of the number column: a formula property is computed by Hibernate on load and
   * never written back.
   */
  @Type(type= "si.quasara.blagajna.order.data.DocumentNumberUserType")
  @Formula("number")
  private DocumentNumber purchaseOrderNumber;

  /**
   * Defaults to PURCHASE and is stored as the enum constant's name, so renaming a constant would
   * no longer match existing rows.
   */
  @Basic(optional=false)
  @Enumerated(EnumType.STRING)
  private PurchaseOrderType purchaseOrderType = PurchaseOrderType.PURCHASE;

  @Temporal( TemporalType.TIMESTAMP )
  private Date dateOrdered;

  @ManyToOne
  private SupplierPriceList supplierPriceList;

  /**
   * Computed by the database on each load as the sum of this order's payments in order currency,
   * with COALESCE giving 0 when there are none. Payments added in memory after loading are not
   * reflected until the entity is reloaded.
   */
  @Formula("(SELECT COALESCE(SUM(p.money_paid_in_order_currency_amount), 0) FROM payments p WHERE p.order_id = id)")
  private BigDecimal paidTotalAmount;

  /**
   * Defaults to LOCAL and, like the order type, is stored by constant name.
   */
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  private PurchaseOrderTurnoverType purchaseOrderTurnoverType = PurchaseOrderTurnoverType.LOCAL;

  /**
   * No-argument constructor for Hibernate; it keeps the field defaults PURCHASE and LOCAL.
   */
  protected PurchaseOrder() {}

  @Override
  protected Comparator<? super Order> getSubOrderComparator() {
    return new SubOrderComparator(ReceiptEvent.class);
  }

  /**
   * The given type replaces the PURCHASE default; createGroupOrder passes GROUP here.
   */
  public PurchaseOrder(PurchaseOrderType ordertType) {
    setPurchaseOrderType(ordertType);
  }

  public DocumentNumber getNumber() {
    return number;
  }

  public void setNumber(DocumentNumber number) {
    this.number = number;
  }

  /** @return poskus da se iz vrstic racuna ugotovi valuta racuna */
  public Currency getCurrency() {
    // No currency field exists on the order, so it is read from the net unit price of the first
    // line in iteration order. The result is null when there are no lines or that first line has
    // no price, and getPaidTotal passes that result on unchanged.
    if (getOrderLines().isEmpty()) {
      return null;
    }
    Money firstOrderLineNetUnitPrice = getOrderLines()
        .iterator()
        .next()
        .getNetUnitPrice();
    return firstOrderLineNetUnitPrice == null
        ? null
        : firstOrderLineNetUnitPrice.getCurrency();
  }

  public boolean onSave(Serializable id, Object[] state, String[] propertyNames, org.hibernate.type.Type[] types ) {
    // The return value tells Hibernate whether the state array was changed. Numbering uses the
    // current number and the creation timestamp, and the "number" property name locates the slot
    // to write in the state.
    return DocumentNumbering
        .PURCHASE_ORDER_NUMBERING
        .assignDocumentNumber(getSession(), state, propertyNames, "number", getNumber(), getCreatedTimestamp());
  }

  public ReceivedInvoice getValidReceivedInvoice() {
    // Returns the first non-cancelled invoice in iteration order, or null when there are none or
    // all are cancelled. isInvoiced, updateInvoice and save all rely on this.
    for (ReceivedInvoice invoice : getReceivedInvoices()) {
      if (! invoice.isCancelled()) {
        return invoice;
      }
    }
    return null;
  }

  /**
   * Returns this order's valid received invoice, if one exists.
   * Otherwise, for an order within a group order, it returns the
   * valid received invoice of the group order.
   */
  public ReceivedInvoice getValidLocalOrGroupReceivedInvoice() {
    ReceivedInvoice receivedInvoice = getValidReceivedInvoice();
    if (receivedInvoice != null) {
      return receivedInvoice;
    }
    // Looks only one level up: the group order's own valid invoice, not that of any further group
    // above it.
    if (getGroupOrder() != null) {
      return getGroupOrder().getValidReceivedInvoice();
    }
    return null;
  }

  private List<OrderLine> getTotalsCalculationOrderLines() {
    // Group orders total over their sub-orders' lines; any other order uses the backing list of
    // its own lines.
    if (getSalesOrderType() == SalesOrderType.GROUP) {
      return getSubOrderOrderLines();
    }
    return getOrderLines().getSrcList();
  }

  public PurchaseOrderType getPurchaseOrderType() {
    return purchaseOrderType;
  }

  @Override
  public OrganizationUnitSettings getOrgUnitSettings(boolean useGlobalsIfNull) {
    OrganizationUnitSettings orgUnitSettings = null;
    // Settings come from the delivery receiver's party. When there is no receiver, or its party
    // has no settings, the global instance is returned if useGlobalsIfNull is true, and null
    // otherwise.
    if (getDeliveryReceiver() != null) {
      orgUnitSettings = getDeliveryReceiver().getParty().getOrganizationUnitSettings();
    }
    return orgUnitSettings == null
        ? (useGlobalsIfNull ? OrganizationUnitSettings.getInstance() : null)
        : orgUnitSettings;
  }

  public void setPurchaseOrderType(PurchaseOrderType purchaseType) {
    this.purchaseOrderType = purchaseType;
  }

  @Override
  public void delete(Session session) {
    // Receipt documents hang off this order's receipt events, so they are deleted in the same
    // session before the order itself. Events without a document are skipped.
    for (ReceiptEvent event : CollectionUtils.findAll(getEvents(), ReceiptEvent.class)) {
      if (event.getReceiptDocument() != null) {
        event.getReceiptDocument().delete(session);
      }
    }
    super.delete(session);
  }

  @Override
  public void save(Session session) {
    // Both consignment types need a vendor whose party is a consigner. Otherwise a
    // BusinessException tied to the "vendor" property is thrown before anything is saved.
    if (purchaseOrderType == PurchaseOrderType.CONSIGNMENT_INVOICE
        || purchaseOrderType == PurchaseOrderType.CONSIGNMENT_PURCHASE) {
      if (getVendor() == null || ! getVendor().getParty().isConsigner()) {
        throw new BusinessException(
            I18n.i18n("PurchaseOrder.VendorIsNotConsigner",
                "Vendor should be consigner for selected order type!"),
            PurchaseOrder.class, "vendor");
      }

      // set order line product owners
      for (OrderLine orderLine : getOrderLines()) {
        // Each line's product type is loaded into this session before its owner is changed, so the
        // vendor's party is saved as the owner through the same session.
        ProductType productType = HibernateUtils.loadInSession(session, orderLine.getProductType());
        productType.setOwner(getVendor().getParty());
        productType.save(session);
      }
    }

    // With bookkeeping on, the valid received invoice is saved ahead of the order. Cancelled
    // invoices are not saved here.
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

  public Money getPaidTotal() {
    // Wraps the formula sum in the currency guessed from the first line, so the currency can be
    // null even when the amount is not.
    return paidTotalAmount == null
        ? null
        : new Money(paidTotalAmount, getCurrency());
  }

  public Collection<TaxLine> getTaxLines() {
    return OrderLine.getTaxLines(getOrderLines());
  }

  public DocumentType getDocumentType() {
    return DocumentType.PURCHASE_ORDER;
  }

  /**
   * True once the type is GROUP, which addSubOrderInternal sets whenever a sub-order is added.
   */
  public boolean isGroupOrder() {
    return getPurchaseOrderType() == PurchaseOrderType.GROUP;
  }

  // purchase orders do not support discounts
  @Override
  public Discount getDiscount() {
    return null;
  }

  @Override
  public List<DiscountLine> getDiscountLines() {
    // Callers get an empty list they can iterate but cannot add to.
    return Collections.unmodifiableList(Collections.<DiscountLine> emptyList());
  }

  @Override
  public Money getDiscountValue() {
    return null;
  }

  @Override
  public void recalculateDiscount() {
    // Callers must not ask a purchase order to recalculate discounts; this always throws.
    throw new UnsupportedOperationException("PurchaseOrder can't have discounts!");
  }

  @Override
  public Money getAmountDue() {
    return getGrossTotalWithBothDiscounts();
  }

  // events

  /**
   * Creates a new receipt event and document and adds all the lines
   * to it. Sets the receipt event's document.
   * @param timestamp - document timestamp
   * @return the new receipt document.
   */
  public ReceiptDocument receive(final Date timestamp, final Set<OrderLine> orderLinesToReceive) {
    // These checks run only with assertions enabled; without them, an empty or null set reaches
    // the event unchecked.
    assert orderLinesToReceive != null : "orderLinesToReceive is null";
    assert ! orderLinesToReceive.isEmpty() : "orderLinesToReceive is empty";

    // Order of steps: the event joins the order's events, then the lines are added, then the
    // document is built from the filled event, registered on the order and linked back to the
    // event. Totals are recalculated last so they include every received line.
    ReceiptEvent receiptEvent = createAndAddEmptyReceiptEvent(timestamp);
    receiptEvent.addOrderLines(orderLinesToReceive);

    // create document for the event.
    ReceiptDocument document = new ReceiptDocument(receiptEvent);
    addReceiptDocument(document);
    receiptEvent.setReceiptDocument(document);
    document.recalculateTotals();

    return document;
  }

  protected ReceiptEvent createAndAddEmptyReceiptEvent(final Date timestamp) {
    // The event records the current user and workstation, and the caller supplies its timestamp.
    ReceiptEvent receiptEvent = new ReceiptEvent(this, User.currentUser(),
        Workstation.currentWorkstation());
    receiptEvent.setTimestamp(timestamp);
    getEvents().add(receiptEvent);
    return receiptEvent;
  }

  /**
   * Replaces all the old unsubmitted order lines with new unsubmitted
   * order lines and regenerates the receipt document from the new
   * order lines.
   *
   * If one or more non-cancelled receipt documents will be empty
   * after this operation, the receipt document is cancelled and no
   * other updates are performed.
   */
  public void rereceive(boolean addNewLines) {
    // Tracks whether one valid receipt document has already taken the new lines. With addNewLines
    // true and two non-cancelled documents, the first is updated and the second throws, leaving
    // the first already changed. With addNewLines false, a document whose event would end up empty
    // is cancelled instead of updated. Totals are recalculated for every document, cancelled ones
    // included.
    boolean newLinesAlreadyAdded = false;
    for (ReceiptDocument receiptDocument : getReceiptDocuments()) {
      if (! receiptDocument.isCancelled()) {
        if (addNewLines && newLinesAlreadyAdded) {
          throw new RuntimeException("addNewLines may only be true when there is only one valid receipt document!");
        }
        if (!addNewLines && receiptDocument.getReceiptEvent().willBeEmptyAfterLinesAreReplaced()) {
          receiptDocument.cancel();
        } else {
          receiptDocument.getReceiptEvent().replaceOldOrderLinesWithNewOrderLinesAndDeleteDeletedLines(addNewLines);
          newLinesAlreadyAdded = true;
        }
      }
      receiptDocument.recalculateTotals();
    }
  }

  public void updateInvoice() {
    // Without a valid invoice nothing happens. Otherwise this order's lines are removed from the
    // invoice and all current lines are added back, so the invoice follows lines that were edited,
    // added or dropped.
    ReceivedInvoice invoice = getValidReceivedInvoice();
    if (invoice != null) {
      invoice.removeOrderLines(this);
      invoice.getOrderLines().addAll(getOrderLines());
      invoice.recalculateTotals();
    }
  }

  public Party getBookKeepingOrganizationUnit() {
    // Bookkeeping uses the purchaser's party as organization unit, while getBookKeepingParty uses
    // the vendor's party.
    PartySummary orgUnitSummary = getPurchaser();
    return orgUnitSummary == null ? null : orgUnitSummary.getParty();
  }

  public void cancel(String reason) {
    // The order is cancelled first, then every receipt document linked to its receipt events.
    super.cancel(reason);
    for (ReceiptEvent event : CollectionUtils.findAll(getEvents(), ReceiptEvent.class)) {
      ReceiptDocument document = event.getReceiptDocument();
      if (document != null) {
        document.cancel();
      }
    }
  }

  @Override
  public void restore() {
    super.restore();
    // A receipt document is restored only when exactly one exists; with zero or several, none are
    // touched.
    if (getReceiptDocuments().size() == 1) {
      ReceiptDocument receiptDocument = getReceiptDocuments().iterator().next();
      receiptDocument.restore();
    }
  }

  @Override
  public PurchaseOrderTurnoverType getPurchaseOrderTurnoverType() {
    return purchaseOrderTurnoverType;
  }

  public void setPurchaseOrderTurnoverType(PurchaseOrderTurnoverType turnoverType) {
    this.purchaseOrderTurnoverType = turnoverType;
  }

  public Party getBookKeepingParty() {
    return getVendor() == null ? null : getVendor().getParty();
  }

  public boolean canBeClosed() {
    return true;
  }

  public void setProcessed(boolean processed) {
    // the processed flag is ignored for purchase orders
  }

  protected void closeAutomatically() {
    // purchase orders are never closed automatically
  }

  public Set<ReceiptEvent> getReceiptEvents() {
    return CollectionUtils.findAll(getEvents(), ReceiptEvent.class);
  }

  public Set<OrderLine> getReceivedOrderLines() {
    // Union of the lines from all receipt events. The HashSet removes lines that appear in more
    // than one event, by OrderLine equality.
    Set<OrderLine> set = new HashSet<OrderLine>();
    for (ReceiptEvent receiptEvent : getReceiptEvents()) {
      set.addAll(receiptEvent.getOrderLines());
    }
    return set;
  }

  public List<OrderLine> getUnreceivedOrderLines() {
    // Copy of the order lines minus the received ones, keeping list order. For example, lines A, B
    // and C with a receipt for A give [B, C].
    List<OrderLine> set = new ArrayList<OrderLine>(getOrderLines());
    set.removeAll(getReceivedOrderLines());
    return set;
  }

  /** Checks if order is already invoiced. In this case it throws an Exception. */
  public void assertNotInvoiced() {
    // Invoiced means any non-cancelled received invoice exists, whatever lines it covers.
    if (isInvoiced()) {
      throw new UserException(I18n.i18n("OrderEventsSet.OrderAlreadyHasAReceivedInvoiceException",
          "All lines of this order have already been invoiced."));
    };
  }

  /** Checks if order is already received in full. In this case it throws an Exception. */
  public void checkIfAlreadyReceivedFully() {
    // An order with no lines has no unreceived lines, so it counts as fully received and also
    // triggers this exception.
    if (isReceivedFully()) {
      throw new UserException(I18n.i18n("OrderEventsSet.OrderWasAlreadyReceivedInFull",
          "All lines of this order have already been received."));
    };
  }

  public boolean isReceivedFully() {
    return getUnreceivedOrderLines().isEmpty();
  }

  public boolean isInvoiced() {
    return getValidReceivedInvoice() != null;
  }

  /**
   * Finds the date of the most recent
   * goods received receipt document.
   */
  public Date findLastGoodsReceivedDate() {
    // Keeps the latest document timestamp across receipt events, skipping events without a
    // document. Returns null when no receipt document exists.
    Date lastGoodsReceivedDate = null;
    for (ReceiptEvent receiptEvent : getReceiptEvents()) {
      if (receiptEvent.getReceiptDocument() == null) {
        continue;
      }
      Date receivedDate = receiptEvent.getReceiptDocument().getDocumentTimestamp();
      if (lastGoodsReceivedDate == null || lastGoodsReceivedDate.before(receivedDate)) {
        lastGoodsReceivedDate = receivedDate;
      }
    }
    return lastGoodsReceivedDate;
  }

  /**
   * Finds the date of the most recent
   * goods received receipt document in a collection of purchase orders.
   */
  public static Date findLastGoodsReceivedDate(final Collection<PurchaseOrder> orders) {
    // Takes the latest date over all orders and ignores orders with no receipts. An empty
    // collection gives null.
    Date lastGoodsReceivedDate = null;
    for (PurchaseOrder po : orders) {
      Date date = po.findLastGoodsReceivedDate();
      // orders without receipts have no date
      if (date != null && (lastGoodsReceivedDate == null || lastGoodsReceivedDate.before(date))) {
        lastGoodsReceivedDate = date;
      }
    }
    return lastGoodsReceivedDate;
  }

  public SupplierPriceList getSupplierPriceList() {
    return this.supplierPriceList;
  }

  public void setSupplierPriceList(SupplierPriceList supplierPriceList) {
    this.supplierPriceList = supplierPriceList;
  }

  public static PurchaseOrder createGroupOrder(List<PurchaseOrder> orders) {
    // The assertion runs only with assertions enabled. Vendor, purchaser and delivery receiver are
    // copied as new summaries from the first sub-order's parties, and the sales agent is the
    // current user.
    assert orders.size() > 1;
    PurchaseOrder firstSubOrder = orders.get(0);
    PurchaseOrder groupOrder = new PurchaseOrder(PurchaseOrderType.GROUP);
    groupOrder.setVendor(PartySummary.create(firstSubOrder.getVendor().getParty()));
    groupOrder.setPurchaser(PartySummary.create(firstSubOrder.getPurchaser().getParty()));
    groupOrder.setDeliveryReceiver(PartySummary.create(firstSubOrder.getDeliveryReceiver().getParty()));
    groupOrder.setSalesAgent(PartySummary.create(User.currentUser().getParty()));
    groupOrder.addSubOrders(orders);
    groupOrder.setProcessed(true);
    return groupOrder;
  }

  public ReceivedInvoice createInvoice(
      DocumentNumber invoiceNumber,
      Date invoiceReceivedDate,
      Date goodsReceivedDate,
      String originalInvoiceNumber,
      Date invoiceDate,
      Date paymentDueDate,
      PaymentReference paymentReference,
      BankAccount bankAccount) {

    // A group order is invoiced over its sub-orders' lines, any other order over its own lines.
    // The number is set only when one is given, and totals are recalculated after all fields are
    // set and before the invoice is registered on the order.
    ReceivedInvoice receivedInvoice = new ReceivedInvoice(this,
        isGroupOrder() ? getSubOrderOrderLines() : getOrderLines());
    if (invoiceNumber != null) {
      receivedInvoice.setNumber(invoiceNumber);
    }
    receivedInvoice.setInvoiceReceivedDate(invoiceReceivedDate);
    receivedInvoice.setGoodsReceivedDate(goodsReceivedDate);
    receivedInvoice.setInvoiceNumber(originalInvoiceNumber);
    receivedInvoice.setDocumentTimestamp(invoiceDate);
    receivedInvoice.setPaymentDueDate(paymentDueDate);
    receivedInvoice.setPaymentReference(paymentReference);
    receivedInvoice.setBankAccount(bankAccount);
    receivedInvoice.recalculateTotals();
    addReceivedInvoice(receivedInvoice);
    return receivedInvoice;
  }

  @Override
  public void addSubOrderInternal(final Order order) {
    // Adding any sub-order turns this order into a group order before the parent links it.
    setPurchaseOrderType(PurchaseOrderType.GROUP);
    super.addSubOrderInternal(order);
  }

}
