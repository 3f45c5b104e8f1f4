/*
 * Persistent sales order, stored as rows of the orders table marked with discriminator S. It
 * extends the generic order with document numbering, header discounts, service points,
 * course-based preparation, dispatch, invoicing and payments. Hibernate callbacks hook into its
 * lifecycle: onPreSave validates the vendor and consignee settings, onSave assigns the document
 * number, and onPreDelete refuses to run unless delete() set its guard first. Transient lists such
 * as pendingLines and pendingPreparationEventsMap are filled by the cancel and course methods and
 * read by createPreparationEvents, so lines must be queued before events are built and cleared
 * after. The SQL formula totals are filled only when Hibernate loads the row.
 */
package si.quasara.blagajna.order.data;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.annotations.Formula;
import org.hibernate.annotations.IndexColumn;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.card.data.Card;
import si.quasara.blagajna.card.data.CardEvent;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.CurrencyConverter;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.ProtelRequestReference;
import si.quasara.blagajna.common.util.RestaurantUtils;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.InventoryRevision;
import si.quasara.blagajna.order.data.event.AmendOrderLineEvent;
import si.quasara.blagajna.order.data.event.AmendServicePointEvent;
import si.quasara.blagajna.order.data.event.ConsignmentEvent;
import si.quasara.blagajna.order.data.event.DispatchEvent;
import si.quasara.blagajna.order.data.event.InventoryTransferOrderEvent;
import si.quasara.blagajna.order.data.event.LeaseEvent;
import si.quasara.blagajna.order.data.event.OrderEvent;
import si.quasara.blagajna.order.data.event.PreparationEvent;
import si.quasara.blagajna.order.data.event.ReturnLeaseEvent;
import si.quasara.blagajna.order.data.event.ReturnReverseEvent;
import si.quasara.blagajna.order.data.event.ReverseEvent;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.order.printabledocument.PrintableDocument;
import si.quasara.blagajna.party.data.common.Consignee;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.sale.data.ServiceArea;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.user.data.JsonSerDeserializer;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;
import si.quasara.common.ValidationException;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.data.MgOnSaveInterceptorListener;
import si.quasara.common.event.LocalEventBus;
import si.quasara.common.hibernate.AdditionalSql;
import si.quasara.common.hibernate.HibernateProxyHelper;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.ValidationUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.SingleAndAdditionalSet;
import si.quasara.common.util.StringUtils;
import si.quasara.common.util.Sum;
import si.quasara.common.util.ValueHolder;

/**
 * The extra check constraint makes the database reject any S row whose workstation_id is null. The
 * public constructors fill the workstation from Workstation.currentWorkstation(); the protected
 * no-argument constructor does not.
 */
@Entity
@DiscriminatorValue("S")
@AdditionalSql(value = "ALTER TABLE orders ADD CONSTRAINT workstation_not_null_for_sales_orders " +
        "CHECK (discriminator != 'S' OR workstation_id IS NOT NULL)")
public class SalesOrder extends Order implements SalesDocument, MgOnSaveInterceptorListener {

    /**
     * Stays null on a new order until onSave lets SALES_ORDER_NUMBERING write the "number" entry
     * of Hibernate's state array. getNumber also updates its cancelled flag on every read.
     */
    @Column(length = 40, nullable = false)
    @Type(type = "si.quasara.blagajna.order.data.DocumentNumberUserType")
    private DocumentNumber number;

    /**
     * Read-only second mapping of the same number column, filled from the formula when the row is
     * loaded. Nothing in this class writes it.
     */
    @Formula("number")
    @Type(type = "si.quasara.blagajna.order.data.DocumentNumberUserType")
    private DocumentNumber salesOrderNumber;

    /**
     * Selects the document type, which events cancel() reverses, and which closing rules
     * checkIfCanBeClosed applies. addSubOrderInternal forces it to GROUP.
     */
    @Basic(optional = false)
    @Enumerated(EnumType.STRING)
    private SalesOrderType salesOrderType;

    /**
     * Starts as an empty string because the setter rejects null. The 50-character column length is
     * enforced in the setter through ValidationUtils.checkFieldLength.
     */
    @Column(length = 50)
    private String customerPurchaseOrderReference = "";

    /**
     * Set to the creation time truncated to the minute by the main constructor. restore() uses it
     * as the dispatch timestamp for the special order types.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateReceived;

    /**
     * The embedded percentage is stored in a column renamed to discount_percentage.
     * recalculateDiscount derives it from discountLines and does not set it independently.
     */
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "percentage", column = @Column(name = "discount_percentage"))
    })
    private Discount discount;

    /**
     * Ordered through the index column and cascaded with the order. recalculateDiscount folds
     * these lines into the discount field.
     */
    @OneToMany(cascade = CascadeType.ALL)
    @IndexColumn(name = "index")
    @JoinColumn(name = "order_id")
    private List<DiscountLine> discountLines = new ArrayList<>();

    /**
     * Cached wrapper around discountLines. getDiscountLines rebuilds it whenever it no longer
     * wraps the current collection instance, for example after Hibernate replaced the list.
     */
    private transient DiscountLineList externalDiscountLineList;

    /**
     * Single-slot part of the service point set; ServicePointFieldProxy reads and writes it for
     * the combined set.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn
    private ServicePoint servicePoint;

    @OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    private RecurringCharge recurringCharge;

    /**
     * Holds the service points beyond the one kept in servicePoint; the transient servicePoints
     * set combines both.
     */
    @ManyToMany
    @JoinTable(name = "sales_order_service_points",
            joinColumns = @JoinColumn(name = "sales_order_id"),
            inverseJoinColumns = @JoinColumn(name = "service_point_id"))
    private Set<ServicePoint> additionalServicePoints = new HashSet<>();

    /**
     * Built lazily in getModifiableServicePoints. Adding to or removing from it changes
     * servicePoint and additionalServicePoints.
     */
    private transient SingleAndAdditionalSet<ServicePoint> servicePoints;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn
    private Workstation workstation;

    /**
     * Defaults to TAXABLE for every new order; the column is required.
     */
    @Basic(optional = false)
    @Enumerated(EnumType.STRING)
    private SalesOrderTurnoverType turnoverType = SalesOrderTurnoverType.TAXABLE;

    /**
     * Set only by delete(). onPreDelete throws if Hibernate deletes the order without it.
     */
    private transient boolean deleteCalled;

    /**
     * Static, so changing it affects every SalesOrder in the JVM. When false, onPreSave skips the
     * consignee check, which would otherwise open its own session.
     */
    private static transient boolean performDispatchFromConsigneesInventoryChecking = true;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(nullable = true)
    private Card card;

    @OneToMany(mappedBy = "salesOrder", cascade = CascadeType.ALL)
    private Set<CardEvent> cardEvents = new HashSet<>();

    /**
     * Holds at most one pending PreparationEvent per preparation point. createPreparationEvents
     * adds lines to the existing event for a point instead of creating a second one.
     */
    protected transient Map<OrderPreparationPoint, PreparationEvent> pendingPreparationEventsMap = new HashMap<>();

    /**
     * Set by close, cancel, issueInvoice, issueDispatchDocument and createGroupOrder; cleared by
     * resetProcessedFlag. checkIfAlreadyProcessed throws while it is true.
     */
    @Basic
    private boolean processed;

    /**
     * The column default makes rows without a value read as false.
     */
    @Basic
    @Column(columnDefinition = "BOOL DEFAULT false")
    private boolean wasSavedTemporarily;

    /**
     * Computed by the database from the payments table, so it is null on an unsaved order and does
     * not reflect payments added since the load. getPaidTotal covers that case.
     */
    @Formula("(SELECT COALESCE(SUM(p.money_paid_in_order_currency_amount), 0) FROM payments p WHERE p.order_id = id)")
    private BigDecimal paidTotalAmount;

    /**
     * Sum of the gross totals of all invoices plus the amounts of advance payment documents linked
     * to this order, read at load time. getInvoicedAmount turns null into zero.
     */
    @Formula("((SELECT COALESCE(SUM(i.gross_total_amount), 0) FROM invoices i WHERE i.order_id = id) + (SELECT COALESCE(SUM(apd.money_paid_amount), 0) FROM advance_payment_documents apd WHERE apd.order_id = id))")
    private BigDecimal invoicedAmount;

    @ManyToOne(fetch = FetchType.LAZY, optional = true, cascade = CascadeType.REFRESH)
    private User transferTargetUser;

    @Basic
    private boolean dispatchFromConsigneesInventory;

    private transient List<PreparationLine> pendingLines = new ArrayList<>();

    @Basic
    private boolean modifiedByNonOwner;

    @ManyToOne(fetch = FetchType.LAZY, optional = true, cascade = CascadeType.ALL)
    private ProtelRequestReference protelRequestReference;

    /**
     * Unique join column, so each inventory revision can be linked to at most one order. When set,
     * checkIfEmpty accepts an order without lines.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(unique = true)
    private InventoryRevision inventoryRevision;

    /**
     * Highest course among this order's lines as stored in the database, 0 when there are none. It
     * does not reflect unsaved lines.
     */
    @Formula("(SELECT COALESCE(MAX(ol.course), 0) FROM order_lines ol WHERE ol.order_id = id)")
    private Integer maxCourse;

    /**
     * Transient, so it is lost on reload. While true, checkIfCanBeClosed skips the invoice and
     * full-payment requirements.
     */
    private transient boolean paidWithPrepaidCard;
    /**
     * Optional callback run by save() before super.save.
     */
    private transient PreSaveHook preSaveHook;
    /**
     * Optional callback run by save() after super.save and before inventory transfer events are
     * saved.
     */
    private transient OnSaveHook onSaveHook;

    private transient boolean servingCourseIncreased = false;

    /**
     * Used by Hibernate. Only the type is set; vendor, sales agent, workstation and dateReceived
     * come from the loaded row.
     */
    protected SalesOrder() {
        setSalesOrderType(SalesOrderType.SALE);
    }

    /**
     * Uses the current user's party as sales agent. It fails with a BusinessException if that
     * party is null, because setSalesAgent rejects null.
     */
    public SalesOrder(SalesOrderType salesOrderType) {
        this(salesOrderType, User.currentUser().getParty());
    }

    /**
     * Uses the current organization unit as vendor.
     */
    public SalesOrder(SalesOrderType salesOrderType, Party salesAgent) {
        this(salesOrderType, PartySummary.create(Party.currentOrganizationUnit()), salesAgent);
    }

    public SalesOrder(SalesOrderType salesOrderType, PartySummary vendor, Party salesAgent) {
        this(salesOrderType, vendor, PartySummary.create(salesAgent));
    }

    /**
     * The vendor and sales agent go through the overridden setters, so a null agent throws here.
     * The last call passes the field's empty-string default through the length validation.
     */
    public SalesOrder(SalesOrderType salesOrderType, PartySummary vendor, PartySummary salesAgent) {
        setSalesOrderType(salesOrderType);
        setVendor(vendor);
        setSalesAgent(salesAgent);
        setWorkstation(Workstation.currentWorkstation());
        setDateReceived(DateUtils.truncToMinute(new Date()));
        setCustomerPurchaseOrderReference(customerPurchaseOrderReference);
    }

    /**
     * Creates a plain SALE order for the current user, organization unit and workstation.
     */
    public static SalesOrder createNewOrder() {
        return new SalesOrder(SalesOrderType.SALE);
    }

    /**
     * The assert is checked only when assertions are enabled. A null service point would otherwise
     * become an empty service point set.
     */
    public static SalesOrder createNewOrder(final ServicePoint servicePoint) {
        assert servicePoint != null;
        SalesOrder order = createNewOrder();
        order.changeServicePoints(servicePoint);
        return order;
    }

    /**
     * Keeps the number's cancelled flag in step with the order status on each read. This mutates
     * the DocumentNumber instance the field holds.
     */
    @Override
    public DocumentNumber getNumber() {
        if (number != null) {
            number.setCancelled(getStatus() == OrderStatus.CANCELLED);
        }
        return number;
    }

    public void setNumber(DocumentNumber number) {
        this.number = number;
    }

    public RecurringCharge getRecurringCharge() {
        return recurringCharge;
    }

    public void setRecurringCharge(RecurringCharge recurringCharge) {
        this.recurringCharge = recurringCharge;
    }

    @Override
    public Discount getDiscount() {
        return discount;
    }

    @Override
    public DiscountLineList getDiscountLines() {
        // Compares the wrapped collection by instance, so the wrapper survives repeated calls and
        // is rebuilt only when discountLines was swapped.
        if (externalDiscountLineList == null || !externalDiscountLineList.wrapsCollection(discountLines)) {
            externalDiscountLineList = new DiscountLineList(this, discountLines);
        }
        return externalDiscountLineList;
    }

    /**
     * invoicedAmount is a formula value and is null until Hibernate loads the row, so new orders
     * report zero.
     */
    public Money getInvoicedAmount() {
        return new Money(ObjectUtils.coalesce(invoicedAmount, BigDecimal.ZERO));
    }

    /**
     * Adds, for each line, the gross total without discounts minus the gross total with only the
     * line's own discount. The header discount is left out. Example: lines of 100→90 and 50→50
     * give 10. Returns null instead of a zero amount when no line is discounted.
     */
    @Override
    public Money getTotalOrderLinesDiscountGrossAmount() {
        Money discountAmount = new Money(BigDecimal.ZERO);
        for (OrderLine orderLine : getOrderLines()) {
            discountAmount = discountAmount.add(orderLine.getGrossTotalWithoutDiscounts().subtract(orderLine.getGrossTotalWithOnlyOrderLineDiscount()));
        }
        return discountAmount.isZero() ? null : discountAmount;
    }

    /**
     * Net counterpart of getTotalOrderLinesDiscountGrossAmount: it sums per-line differences of
     * net totals, ignores the header discount, and returns null when the sum is zero.
     */
    @Override
    public Money getTotalOrderLinesDiscountNetAmount() {
        Money discountAmount = new Money(BigDecimal.ZERO);
        for (OrderLine orderLine : getOrderLines()) {
            discountAmount = discountAmount.add(orderLine.getNetTotalWithoutDiscounts().subtract(orderLine.getNetTotalWithOnlyOrderLineDiscount()));
        }
        return discountAmount.isZero() ? null : discountAmount;
    }

    @Override
    public Date getDateReceived() {
        return dateReceived;
    }

    public void setDateReceived(Date dateReceived) {
        this.dateReceived = dateReceived;
    }

    @Override
    public String getCustomerPurchaseOrderReference() {
        return customerPurchaseOrderReference;
    }

    /**
     * Rejects null with a NullPointerException and overlong values with the translated length
     * message. The field is assigned only after both checks pass.
     */
    @Override
    public void setCustomerPurchaseOrderReference(String customerPurchaseOrderReference) {
        if (customerPurchaseOrderReference == null) {
            throw new NullPointerException("CustomerPurchaseOrderReference should not be null!");
        }
        ValidationUtils.checkFieldLength(this, "customerPurchaseOrderReference", customerPurchaseOrderReference,
                I18n.i18n("SalesOrder.CustomerPurchaseOrderReferenceTooLong", "CustomerPurchaseOrderReference may " +
                        "contain only up to {0} characters"));

        this.customerPurchaseOrderReference = customerPurchaseOrderReference;
    }

    /**
     * Rejects a null sales agent. The message says "waiter" when the organization unit is
     * configured as a restaurant.
     */
    @Override
    public void setSalesAgent(PartySummary salesAgent) {
        if (salesAgent == null) {
            throw new BusinessException(
                    OrganizationUnitSettings.getInstance().isRestaurant() ?
                            I18n.i18n("Order.NoWaiterDefinedException", "You must define a waiter!") :
                            I18n.i18n("Order.NoSalesAgentDefinedException", "You must define a sales agent!")
            );
        }
        super.setSalesAgent(salesAgent);
    }

    /**
     * Prefers the public name of the user behind the sales agent's party and falls back to the
     * inherited name when there is no such user.
     */
    @Override
    public String getSalesAgentPublicName() {
        PartySummary salesAgent = getSalesAgent();
        if (salesAgent != null && salesAgent.getParty().getUser() != null) {
            return salesAgent.getParty().getUser().getPublicName();
        }
        return super.getSalesAgentPublicName();
    }

    /**
     * The amount due is the gross total after both line and header discounts. Payments already
     * made are not subtracted here; callers such as validateAddPayment subtract getAmountPaid
     * themselves.
     */
    @Override
    public Money getAmountDue() {
        return getGrossTotalWithBothDiscounts();
    }

    /**
     * Recurses into sub orders, casting each to SalesOrder, and then adds this order's own line
     * net total without discounts.
     */
    public Money getNetTotalWithoutDiscount() {
        Sum<Money> total = new Sum<>();
        for (Order order : subOrders) {
            total.add(((SalesOrder) order).getNetTotalWithoutDiscount());
        }
        total.add(OrderLine.calculateNetTotal(getOrderLines(), false));
        return total.getValue();
    }

    /**
     * Returns a read-only view over the lazily built combined set. Changes go through
     * changeServicePoints, addServicePoint or replaceServicePointWithoutSavingHistory.
     */
    @Override
    public synchronized Set<ServicePoint> getServicePoints() {
        return Collections.unmodifiableSet(getModifiableServicePoints());
    }

    /**
     * Synchronized so that two threads cannot each build their own SingleAndAdditionalSet over the
     * same fields.
     */
    private synchronized Set<ServicePoint> getModifiableServicePoints() {
        if (servicePoints == null) {
            servicePoints = new SingleAndAdditionalSet<>(new ServicePointFieldProxy(), additionalServicePoints);
        }
        return servicePoints;
    }

    @Override
    public Date getTimestamp() {
        return getCreatedTimestamp();
    }

    @Override
    public Order getOrder() {
        return this;
    }

    @Override
    public int getPrintCount() {
        return 0;
    }

    @Override
    public PrintableDocument getPrintableDocument() {
        // TODO Printable document for sales order
        return null;
    }

    @Override
    public Workstation getWorkstation() {
        return workstation;
    }

    protected void setWorkstation(Workstation workstation) {
        this.workstation = workstation;
    }

    @Override
    public SalesOrderTurnoverType getTurnoverType() {
        return turnoverType;
    }

    public void setTurnoverType(SalesOrderTurnoverType turnoverType) {
        this.turnoverType = turnoverType;
    }

    /**
     * Builds tax lines from getAllOrderLines, which the inherited class provides, rather than from
     * getOrderLines.
     */
    @Override
    public Collection<TaxLine> getTaxLines() {
        return OrderLine.getTaxLines(getAllOrderLines());
    }

    public void setSalesOrderType(SalesOrderType type) {
        this.salesOrderType = type;
    }

    @Override
    public SalesOrderType getSalesOrderType() {
        return salesOrderType;
    }

    @Override
    public DocumentType getDocumentType() {
        return getDocumentType(getSalesOrderType());
    }

    public boolean isProcessed() {
        return processed;
    }

    @Override
    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    /**
     * After the inherited close, the order is marked processed and SALES_ORDER_CLOSED is published
     * on the local event bus with this order.
     */
    @Override
    public void close() {
        super.close();
        setProcessed(true);
        LocalEventBus.getInstance().publish(LocalEventBus.EventType.SALES_ORDER_CLOSED, this);
    }

    /**
     * Cleans a payments table of an order
     */
    public void removePayments(Session session) {
        List<Payment> payments = new ArrayList<>(getPayments());
        for (Payment payment : payments) {
            replacePayment(payment, null, session);
        }
    }

    @Override
    public void cancel(final String reason) {
        // Consignment orders only cancel their consignment events. Invoices, dispatches and card
        // events are left alone.
        if (salesOrderType == SalesOrderType.CONSIGNMENT) {
            for (ConsignmentEvent event : CollectionUtils.findAll(getEvents(), ConsignmentEvent.class)) {
                event.cancel();
            }
        } else if (salesOrderType == SalesOrderType.REVERSE) {
            for (ReverseEvent event : CollectionUtils.findAll(getEvents(), ReverseEvent.class)) {
                event.cancel();
            }
            for (ReturnReverseEvent event : CollectionUtils.findAll(getEvents(), ReturnReverseEvent.class)) {
                event.cancel();
            }
        } else {
            // For every other type, the first non-cancelled invoice is cancelled before the
            // order's card events are deleted through the session and dropped from the set.
            Invoice invoice = getValidInvoice();
            if (invoice != null) {
                invoice.cancel();
            }
            for (CardEvent cardEvent : cardEvents) {
                getSession().delete(cardEvent);
            }
            cardEvents.clear();

            // Queues each line with a negated quantity, so preparation that reads pendingLines
            // receives the cancellation.
            for (OrderLine orderLine : getOrderLines()) {
                addPendingLine(orderLine, true);
            }
            for (Quotation quotation : getQuotations()) {
                if (!quotation.isCancelled()) {
                    quotation.cancel();
                }
            }
            // Dispatch events without a document are emptied and removed outright. Events with a
            // document are left in place and only their document is cancelled.
            for (DispatchEvent dispatchEvent : CollectionUtils.findAll(getEvents(), DispatchEvent.class)) {
                DispatchDocument dispatchDocument = dispatchEvent.getDispatchDocument();
                if (dispatchDocument == null) {
                    dispatchEvent.getOrderLines().clear();
                    getEvents().remove(dispatchEvent);
                    continue;
                }
                if (!dispatchDocument.isCancelled()) {
                    dispatchDocument.cancel();
                }
            }
            // Sub orders that were closed are reopened with an empty reason, so they are usable
            // again once the group is cancelled.
            for (Order subOrder : getSubOrders()) {
                if (!subOrder.isOpen()) {
                    subOrder.reopen("");
                }
            }
        }

        // The inherited cancel runs after the type-specific cleanup and sets the status; the order
        // is then marked processed.
        super.cancel(reason);
        setProcessed(true);
    }


    @Override
    public void resetProcessedFlag() {
        setProcessed(false);
    }

    /**
     * The callback may veto deletion before anything changes. deleteCalled must be set before
     * super.delete so that the onPreDelete check passes.
     */
    @Override
    public void delete(Session session, final OrderDeletionCallback callback) {
        callback.verifyDeletion(this);

        deleteCalled = true;

        // Iterates over a copy because deleting an advance payment document can change the order's
        // own collection.
        for (AdvancePaymentDocument doc : new HashSet<>(getAdvancePaymentDocuments())) {
            doc.getAdvancePaymentDocument().delete(session);
        }
        // Payments lose their links to invoices and advance payment documents, so they do not
        // point at documents being deleted.
        for (Payment payment : getPayments()) {
            payment.setInvoice(null);
            payment.setAdvancePaymentDocument(null);
        }

        for (DispatchEvent dispatchEvent : CollectionUtils.findAll(getEvents(), DispatchEvent.class)) {
            if (dispatchEvent.getDispatchDocument() != null)
                dispatchEvent.getDispatchDocument().delete(session);
        }

        // A sub order removes its lines from the group order's valid invoice and then detaches
        // from the group.
        if (getGroupOrder() != null) {
            Invoice invoice = getGroupOrder().getValidInvoice();
            if (invoice != null) {
                invoice.removeOrderLines(this);
            }
            setGroupOrder(null);
        }
        getSubOrdersInternal().clear();
        super.delete(session, callback);
    }

    @Override
    public void onPreDelete() {
        if (!deleteCalled) {
            throw new IllegalStateException("Delete not called on SalesOrder!");
        }
    }

    /**
     * Runs before each save. The vendor is mandatory, and dispatching from a consignee's inventory
     * requires the delivery receiver to be a consignee.
     */
    @Override
    public void onPreSave() {
        if (getVendor() == null) {
            throw new BusinessException(I18n.i18n("SalesOrder.VendorNotSet",
                    "Vendor is not set!", SalesOrder.class, "vendor"));
        }
        if (performDispatchFromConsigneesInventoryChecking && dispatchFromConsigneesInventory) {
            // The check uses a separate session, closed in finally, and loads the receiver's
            // PartySummary by its proxy id so the proxy on this order is not initialized.
            Session session = HibernateUtils.createSession();
            try {
                PartySummary deliveryReceiverSummary = getDeliveryReceiver() == null ? null :
                        (PartySummary) session.load(PartySummary.class, HibernateProxyHelper.getIdWithoutInitializingProxy(getDeliveryReceiver()));
                Party deliveryReceiver = deliveryReceiverSummary == null ? null : deliveryReceiverSummary.getParty();
                if (deliveryReceiver == null || !deliveryReceiver.isConsignee()) {
                    throw new BusinessException(I18n.i18n("SalesOrder.DeliveryReceiverIsNotSetForDispatchFromConsigneesInventory",
                            "Delivery receiver must be set to a consignee when dispatching from consignees inventory!", SalesOrder.class, "deliveryReceiver"));
                }
            } finally {
                session.close();
            }
        }
    }

    /**
     * Delegates to SALES_ORDER_NUMBERING, which may write a number into the "number" entry of the
     * state array. The boolean follows the Hibernate interceptor contract and says whether that
     * state was modified.
     */
    @Override
    public boolean onSave(Serializable id, Object[] state, String[] propertyNames, org.hibernate.type.Type[] types) {
        return DocumentNumbering.SALES_ORDER_NUMBERING.assignDocumentNumber(getSession(), state, propertyNames, "number",
                getNumber(), getCreatedTimestamp());
    }

    /**
     * Requires a purchaser to be set.
     */
    @Override
    public boolean isPurchaserVatLiable() {
        return getPurchaser().isVatLiable();
    }

    /**
     * Requires a vendor to be set.
     */
    @Override
    public boolean isVendorVatLiable() {
        return getVendor().isVatLiable();
    }

    @Override
    public void clearPendingPreparationEvents() {
        pendingPreparationEventsMap.clear();
    }

    @Override
    public Collection<PreparationEvent> getPendingPreparationEvents() {
        // Returns the live values view of the map, so a later clearPendingPreparationEvents
        // empties what the caller holds.
        return pendingPreparationEventsMap.values();
    }

    @Override
    public Party getBookKeepingOrganizationUnit() {
        return getVendor() == null ? null : getVendor().getParty();
    }

    @Override
    public Party getBookKeepingParty() {
        return getPurchaser() == null ? null : getPurchaser().getParty();
    }

    /**
     * SALE and GROUP both map to SALES_ORDER; each remaining listed type maps to the DocumentType
     * of the same name, and any other value returns null.
     */
    public static DocumentType getDocumentType(SalesOrderType salesOrderType) {
        switch (salesOrderType) {
            case SALE:
            case GROUP:
                return DocumentType.SALES_ORDER;
            case CONSUMPTION:
                return DocumentType.CONSUMPTION;
            case INTERNAL_CONSUMPTION:
                return DocumentType.INTERNAL_CONSUMPTION;
            case REPRESENTATION:
                return DocumentType.REPRESENTATION;
            case WRITE_OFF:
                return DocumentType.WRITE_OFF;
            case CONSIGNMENT:
                return DocumentType.CONSIGNMENT;
            case REVERSE:
                return DocumentType.REVERSE;
            case LEASE:
                return DocumentType.LEASE;
        }
        return null;
    }

    /**
     * An identical reference returns early, so re-setting the same purchaser does not require the
     * order to be editable.
     */
    @Override
    public void setPurchaser(PartySummary purchaser) {
        if (getPurchaser() == purchaser) {
            return;
        }
        checkIfEditable();
        super.setPurchaser(purchaser);
    }

    @Override
    protected Comparator<? super Order> getSubOrderComparator() {
        return new SubOrderComparator(DispatchEvent.class);
    }

    /**
     * Like setPurchaser, the editability check runs only when the vendor actually changes.
     */
    @Override
    public void setVendor(PartySummary vendor) {
        if (getVendor() == vendor) {
            return;
        }
        checkIfEditable();
        super.setVendor(vendor);
    }

    /**
     * A group order takes the currency of the first sub order that has one, in the iteration order
     * of subOrders. Any other order uses the currency of its first line's net unit price, or null
     * when there are no lines or no price.
     */
    @Override
    public Currency getCurrency() {
        if (salesOrderType == SalesOrderType.GROUP) {
            for (Order order : subOrders) {
                Currency currency = order.getCurrency();
                if (currency != null) {
                    return currency;
                }
            }
            return null;
        }
        if (getOrderLines().isEmpty()) {
            return null;
        }
        OrderLine firstOrderLine = getOrderLines().get(0);
        if (firstOrderLine == null) {
            return null;
        }
        Money netUnitPrice = firstOrderLine.getNetUnitPrice();
        return netUnitPrice == null ? null : netUnitPrice.getCurrency();
    }

    @Override
    public Set<DispatchEvent> getDispatchEvents() {
        return CollectionUtils.findAll(getEvents(), DispatchEvent.class);
    }

    /**
     * Combines this sales order with the given another sales order. The given sales order is deleted after that and
     * cannot be used any more. It does not create any consignments for the combined orders.
     *
     * @param order sales order to combine with
     */
    public void combineWith(SalesOrder order) {
        // Both orders must be OPEN. The amend reasons are set only where none exists, and each
        // names the other order's number.
        if (getStatus() != OrderStatus.OPEN || order.getStatus() != OrderStatus.OPEN) {
            throw new BusinessException(I18n.i18n("SalesOrder.CombineNonOpenOrdersException",
                    "Orders to be combined need to be in OPEN state!"));
        }

        if (getAmendReason() == null) {
            setAmendReason("Combine with " + order.getNumber());
        }
        if (order.getAmendReason() == null) {
            order.setAmendReason("Combine with " + getNumber());
        }

        // Copy sub orders over to this order
        Set<Order> subOrders = new HashSet<>(order.getSubOrders());
        // Sub orders are copied first because clearSubOrders empties the other order's collection.
        order.clearSubOrders();
        addSubOrdersInternal(subOrders);

        // Combine order lines
        // Amend order line events already on this order, to tell them apart from the ones created by the combination
        Set<? extends AmendOrderLineEvent> amendOrderLineEvents = CollectionUtils.findAll(getEvents(), AmendOrderLineEvent.class);
        // Map of old order lines on the other order and new order lines created for this combination.
        Map<OrderLine, OrderLine> oldToNewOrderLineMap = new HashMap<>();
        // Map of new order line and AmendOrderLineEvent on that order line
        Map<OrderLine, AmendOrderLineEvent> orderLineToAmendEventMap = new HashMap<>();

        // Works on copies of this order's lines, so that the header discount can be folded in
        // before the originals are replaced in one step.
        OrderLineCopyList orderLineCopies = getOrderLines().createCopies();
        // When this order has a header discount, it is folded into every copied line and the
        // header discount is then cleared, which also empties discountLines.
        if (isDiscounted()) {
            for (OrderLine orderLine : orderLineCopies) {
                recalculateDiscounts(this, orderLine);
            }
            // Prepare to recalculate later
            updateDiscount(null);
        }
        // Each line of the other order is copied with the other order's header discount folded in.
        // It is inserted by course, and its old-to-new mapping and any amend event are remembered
        // for the dispatch and timestamp steps below.
        for (OrderLine orderLine : order.getOrderLines()) {

            // orderLine is an old order line from the other order
            // newOrderLine is copy of orderLine and will be added to this order
            OrderLine newOrderLine = OrderLine.createFrom(orderLine);
            recalculateDiscounts(order, newOrderLine);

            addOrderLine(orderLineCopies, newOrderLine);

            oldToNewOrderLineMap.put(orderLine, newOrderLine);
            AmendOrderLineEvent amendOrderLineEvent = order.findAmendOrderLineEvent(orderLine);
            if (amendOrderLineEvent != null) {
                orderLineToAmendEventMap.put(newOrderLine, amendOrderLineEvent);
            }
        }
        // Discards the lines queued by the copying, so the combined lines are not sent to
        // preparation again.
        clearPendingLines();

        // Combine dispatch events
        for (DispatchEvent event : CollectionUtils.findAll(order.getEvents(), DispatchEvent.class)) {
            // Each dispatch event of the other order is recreated on this order with its original
            // timestamp, and its lines are mapped to the new copies.
            DispatchEvent newEvent = new DispatchEvent(new Date(), this, event.getUser(),
                    event.getShippingInstructions(), event.getWorkstation());
            newEvent.setTimestamp(event.getTimestamp());
            getEvents().add(newEvent);
            // Copy order lines from the other order event to the new dispatch
            for (OrderLine orderLine : event.getOrderLines()) {
                newEvent.getOrderLines().add(oldToNewOrderLineMap.get(orderLine));
            }
            getEvents().add(newEvent);
        }
        // Replace order lines
        orderLineCopies.replaceOriginalsWithCopies(getOrderLines());

        // Propagate amend event timestamps to replaced order lines which were in some other order
        for (AmendOrderLineEvent event : CollectionUtils.findAll(getEvents(), AmendOrderLineEvent.class)) {
            // Only amend events created by the combination are touched; they take over the
            // timestamp of the amend event that the source line had on the other order.
            if (!amendOrderLineEvents.contains(event)) {
                AmendOrderLineEvent oriAmendOrderLineEvent = orderLineToAmendEventMap.get(event.getNewOrderLine());
                if (oriAmendOrderLineEvent != null) {
                    event.setTimestamp(oriAmendOrderLineEvent.getTimestamp());
                }
            }
        }

        // Copy replacement relationships from the other order to this order (if it is replaced that is)
        order.getSession().createQuery("UPDATE Order SET replacedByOrder = :this WHERE replacedByOrder = :order")
                .setParameter("this", this)
                .setParameter("order", order)
                .executeUpdate();

        // Copy payments from the other order to this order
        addPaymentsFromOrder(order);

        // Combine description
        if (!StringUtils.isEmptyOrNull(order.getDescription())) {
            setDescription(StringUtils.build("\n", getDescription(), order.getDescription()));
        }

        // The other order is deleted through its own session after its lines, payments and
        // replacement links have been moved. Both ids are then broadcast as changed.
        order.delete(order.getSession());

        BroadcastingSystem.getInstance().sendEvent(getSession(), BroadcastEventType.ORDER_CHANGED, order.getId());
        BroadcastingSystem.getInstance().sendEvent(getSession(), BroadcastEventType.ORDER_CHANGED, getId());
    }

    /**
     * Does nothing unless the given order has a header discount. A line that already has its own
     * discount gets the combination from Discount.calculateTotalDiscount; a line without one
     * simply takes the header discount.
     */
    private void recalculateDiscounts(SalesOrder order, OrderLine orderLine) {
        if (order.isDiscounted()) {
            if (orderLine.isDiscounted()) {
                orderLine.setDiscount(Discount.calculateTotalDiscount(order.getDiscount(), orderLine.getDiscount()));
            } else {
                orderLine.setDiscount(order.getDiscount());
            }
        }
    }

    /**
     * With courses in use, the line goes after the last line whose course is not greater. Example:
     * courses [1,1,2,3] and a new line of course 2 give index 3, just before the course-3 line.
     * Without courses it is appended.
     */
    private static void addOrderLine(OrderLineCopyList orderLines, OrderLine orderLine) {
        if (RestaurantUtils.isUsingCourses()) {
            int course = orderLine.getCourse();
            int index = 0;
            for (OrderLine ol : orderLines) {
                if (course < ol.getCourse()) {
                    break;
                }
                index++;
            }
            orderLines.add(index, orderLine);
        } else {
            orderLines.add(orderLine);
        }
    }

    /**
     * Allowed only when more has been paid than invoiced. Example: invoiced 100 and paid 120 gives
     * −20, which is accepted; paid 100 gives 0 and throws.
     */
    @Override
    public void addAdvancePaymentDocument(AdvancePaymentDocument document) {
        if (!getInvoicedAmount().subtract(getPaidTotal()).isNegative()) {
            throw new UserException(I18n.i18n("Order.NoPaymentsWithoutInvoice",
                    "This order does not contains any payment that was not invoiced."));
        }
        super.addAdvancePaymentDocument(document);
    }

    /**
     * Called on the other order during combineWith to find the amend event whose new line is the
     * given line.
     */
    private AmendOrderLineEvent findAmendOrderLineEvent(OrderLine newOrderLine) {
        for (AmendOrderLineEvent event : CollectionUtils.findAll(getEvents(), AmendOrderLineEvent.class)) {
            if (newOrderLine.equals(event.getNewOrderLine())) {
                return event;
            }
        }
        return null;
    }

    @Override
    public BigDecimal getPaidTotalAmount() {
        return paidTotalAmount;
    }

    /**
     * The formula reads zero for new or unreloaded orders, so when payments exist the in-memory
     * getAmountPaid is used instead.
     */
    @Override
    public Money getPaidTotal() {
        Money paidTotal = new Money(paidTotalAmount == null ? BigDecimal.ZERO : paidTotalAmount, getCurrency());
        return paidTotal.isZero() && hasPayment() ? getAmountPaid() : paidTotal;
    }

    public User getTransferTargetUser() {
        return transferTargetUser;
    }

    /**
     * Refuses a target equal to the sales agent's user. A non-null target therefore requires a
     * sales agent to be set.
     */
    public void setTransferTargetUser(User transferTargetUser) {
        if (transferTargetUser != null && transferTargetUser.equals(getSalesAgent().getParty().getUser())) {
            throw new UserException(I18n.i18n("SalesOrder.CannotTransferOrderToYourself",
                    "Can not transfer order to yourself."));
        }
        this.transferTargetUser = transferTargetUser;
    }

    public ProtelRequestReference getProtelRequestReference() {
        return protelRequestReference;
    }

    public void setProtelRequestReference(ProtelRequestReference protelRequestReference) {
        this.protelRequestReference = protelRequestReference;
    }

    @Override
    public boolean isDispatchFromConsigneesInventory() {
        return dispatchFromConsigneesInventory;
    }

    public void setDispatchFromConsigneesInventory(boolean dispatchFromConsigneesInventory) {
        this.dispatchFromConsigneesInventory = dispatchFromConsigneesInventory;
    }

    /**
     * Returns the first non-cancelled invoice in the iteration order of getInvoices, or null.
     */
    @Override
    public Invoice getValidInvoice() {
        for (Invoice invoice : getInvoices()) {
            if (!invoice.isCancelled()) {
                return invoice;
            }
        }
        return null;
    }

    /**
     * True when any payment's method is flagged as closing the order. isInvoicedOrClosedByPayment
     * uses this in place of an invoice.
     */
    public boolean hasClosablePayment() {
        for (Payment payment : getPayments()) {
            if (payment.getPaymentMethod().isClosesOrder()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasValidInvoice() {
        return getValidInvoice() != null;
    }

    /**
     * Unlike getValidDispatchDocuments, this keeps events that have no document at all.
     */
    public Set<DispatchEvent> getValidDispatchEvents() {
        Set<DispatchEvent> set = new HashSet<>();
        for (DispatchEvent dispatchEvent : getDispatchEvents()) {
            DispatchDocument dispatchDocument = dispatchEvent.getDispatchDocument();
            if (dispatchDocument == null || !dispatchDocument.isCancelled()) {
                set.add(dispatchEvent);
            }
        }
        return set;
    }

    /**
     * The documents are collected in a HashSet, so when several valid ones exist, which one is
     * returned is not defined.
     */
    @Override
    public DispatchDocument getFirstValidDispatchDocument() {
        Set<DispatchDocument> validDispatchDocuments = getValidDispatchDocuments();
        return validDispatchDocuments.isEmpty() ? null : validDispatchDocuments.iterator().next();
    }

    @Override
    public Set<DispatchDocument> getValidDispatchDocuments() {
        Set<DispatchDocument> set = new HashSet<>();
        for (DispatchEvent dispatchEvent : getDispatchEvents()) {
            DispatchDocument dispatchDocument = dispatchEvent.getDispatchDocument();
            if (dispatchDocument != null && !dispatchDocument.isCancelled()) {
                set.add(dispatchDocument);
            }
        }
        return set;
    }

    /**
     * Removes this order's lines from the group order's valid invoice, if it has one.
     */
    @Override
    protected void removeOrderLinesFromGroupInvoice(Order groupOrder) {
        Invoice invoice = groupOrder.getValidInvoice();
        if (invoice != null) {
            invoice.getOrderLines().removeAll(getOrderLines());
        }
    }

    /**
     * Each payment is recreated on the group order against the group's valid invoice, keeping the
     * original user, amounts, workstation and timestamp. The original is removed from this order
     * first.
     */
    @Override
    protected void movePaymentsToGroupOrder(Order groupOrder, Session session) {
        List<Payment> paymentCopies = new ArrayList<>(getPayments());
        for (Payment payment : paymentCopies) {
            AcceptedPayment newPayment = new AcceptedPayment(groupOrder, payment.getUser(),
                    groupOrder.getValidInvoice(), payment.getPaymentMethod(), payment.getMoneyReceivedOrPaid(),
                    payment.getMoneyReturned(), payment.getMoneyPaidInOrderCurrency(), payment.getWorkstation(),
                    payment.getTimestamp());
            replacePayment(payment, null, session);
            groupOrder.replacePayment(null, newPayment, session);
        }
    }

    /**
     * Recreates the other order's payments on this order against this order's valid invoice. The
     * originals stay on the other order; combineWith deletes it afterwards.
     */
    protected void addPaymentsFromOrder(Order order) {
        List<Payment> paymentCopies = new ArrayList<>(order.getPayments());
        for (Payment payment : paymentCopies) {
            AcceptedPayment newPayment = new AcceptedPayment(this, payment.getUser(),
                    getValidInvoice(), payment.getPaymentMethod(), payment.getMoneyReceivedOrPaid(),
                    payment.getMoneyReturned(), payment.getMoneyPaidInOrderCurrency(), payment.getWorkstation(),
                    payment.getTimestamp());
            replacePayment(null, newPayment, getSession());
        }
    }

    /**
     * Passes a policy that never allows altering the invoice, so changed taxation data on a
     * persisted invoice throws unless the default party permits changing invoices with a revision.
     */
    @Override
    public void updateInvoice() {
        updateInvoice(new AlterInvoiceAllowance() {
            @Override
            public boolean isAlterAllowed(Invoice invoice) {
                return false;
            }
        });
    }

    /**
     * A sub order updates its group's invoice, not its own. The throw requires all four
     * conditions; otherwise the invoice takes the current lines and discount and recalculates its
     * totals.
     */
    public void updateInvoice(AlterInvoiceAllowance alterInvoiceAllowance) {
        Invoice invoice = getGroupOrder() == null ? getValidInvoice() : getGroupOrder().getValidInvoice();
        if (invoice != null) {
            boolean taxationDataDifferent = linesHasDifferentTaxationData(invoice, this);
            if (!alterInvoiceAllowance.isAlterAllowed(invoice) && !Party.defaultParty().isCanChangeInvoiceWithRevision()
                    && taxationDataDifferent && HibernateUtils.isPersistent(invoice)) {
                throw new BusinessException(I18n.i18n("SalesOrder.CanNotEditInvoice", "Invoice can not be altered!"));
            }
            invoice.updateOrderLines(this);
            invoice.setDiscount(getDiscount());
            invoice.recalculateTotals();
        }
    }

    /**
     * Group orders never count as different. Otherwise a different line count, or any pair of
     * lines at the same position whose taxation content differs, counts as different.
     */
    private static boolean linesHasDifferentTaxationData(Invoice invoice, SalesOrder salesOrder) {
        if (salesOrder.isGroupOrder()) {
            return false;
        }
        if (invoice.getOrderLines().size() != salesOrder.getOrderLines().size()) {
            return true;
        }
        Iterator<OrderLine> orderLineIterator = salesOrder.getOrderLines().iterator();
        for (OrderLine line : invoice.getOrderLines()) {
            if (!line.isTaxationContentSameAs(orderLineIterator.next())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the invoice's accepted payments and relinks every payment of the order to it.
     */
    @Override
    public void updateInvoicePayments() {
        Invoice invoice = getValidInvoice();
        if (invoice != null) {
            invoice.getAcceptedPayments().clear();
            for (Payment payment : getPayments()) {
                payment.setInvoice(invoice);
            }
        }
    }

    /**
     * An order counts as a group either by type or by simply having sub orders.
     */
    @Override
    public boolean isGroupOrder() {
        return getSalesOrderType() == SalesOrderType.GROUP || hasSubOrders();
    }

    @Override
    public void save(Session session) {
        save(session, true);
    }

    /**
     * The alteration check is optional; the group discount and emptiness checks always run. The
     * pre-save hook sees the order before it is persisted, and inventory transfer events are saved
     * last, after the on-save hook.
     */
    @Override
    public void save(Session session, boolean checkIfCanAlter) {
        if (checkIfCanAlter) {
            checkIfCanAlter();
        }
        checkGroupOrderDiscountAndIfOrderEmpty();

        if (preSaveHook != null) {
            preSaveHook.preSave(session, this);
        }

        super.save(session);

        if (onSaveHook != null) {
            onSaveHook.onSave(session, this);
        }

        updateInventoryTransferEvents(session);
    }

    /**
     * Applies only with Slovenian fiscalisation and a DPR-enabled workstation. A valid invoice
     * with no protected tax reference blocks changes unless it is unsaved or newly created.
     */
    private void checkIfCanAlter() {
        if (GlobalSettings.getInstance().isSlovenianFiscalisation() && Workstation.currentWorkstation().isDprEnabled()) {
            Invoice invoice = getValidInvoice();
            if (invoice != null) {
                boolean isUnfiscalisedInvoice = StringUtils.isEmptyOrNull(invoice.getProtectedTaxReference());
                boolean isNewlyCreatedInvoice = !HibernateUtils.isPersistent(invoice) || invoice.isNewlyCreated();

                if (isUnfiscalisedInvoice && !isNewlyCreatedInvoice) {
                    throw new BusinessException(I18n.i18n("SalesOrder.CanNotAlterDueToUnfiscalisedInvoice", "This" +
                            " order can not be altered on this workstation because in contains unfiscalised invoice."));
                }
            }
        }
    }

    @Override
    public void checkIfCanBeClosed() {
        // Sub orders of a group are always closable here. Otherwise the order must be non-empty,
        // and the special types close without further checks.
        if (getGroupOrder() != null) return;

        checkIfEmpty();
        if (isSpecialOrderAndCanBeClosedAnyTime()) return;

        // Reverse and lease orders with a return event close without the dispatch, invoice or
        // payment checks.
        if (getSalesOrderType() == SalesOrderType.REVERSE && containsReverseReturn()) return;
        if (getSalesOrderType() == SalesOrderType.LEASE && containsLeaseReturn()) return;

        // The remaining checks run in order: every line dispatched, then an invoice or an
        // order-closing payment, then a zero amount due or full payment. The last two are skipped
        // for prepaid card payment.
        if (!isDispatchedFully()) {
            throw new UserException(
                    I18n.i18n(
                            "SalesOrder.OrderCannotBeClosed.NotDispatchedFully",
                            "Order {0} cannot be closed, because some of its lines have not yet been dispatched.",
                            getNumber()));
        }
        if (!isInvoicedOrClosedByPayment() && !paidWithPrepaidCard) {
            throw new UserException(
                    I18n.i18n(
                            "SalesOrder.OrderCannotBeClosed.NoInvoiceIssued",
                            "Order {0} cannot be closed, because an invoice has not yet been issued.",
                            getNumber()));
        }
        if (!getAmountDue().isZero() && !isPaidInFull() && !paidWithPrepaidCard) {
            throw new UserException(
                    I18n.i18n(
                            "SalesOrder.OrderCannotBeClosed.NotPaidInFull",
                            "Order {0} cannot be closed, because it has not yet been paid in full.",
                            getNumber()));
        }
    }

    private boolean isSpecialOrderAndCanBeClosedAnyTime() {
        return Arrays.asList(SalesOrderType.REPRESENTATION,
                SalesOrderType.CONSUMPTION,
                SalesOrderType.INTERNAL_CONSUMPTION,
                SalesOrderType.WRITE_OFF).contains(getSalesOrderType());
    }

    private boolean isInvoicedOrClosedByPayment() {
        return getValidInvoice() != null || hasClosablePayment();
    }

    /**
     * Any exception from checkIfCanBeClosed, not only the user-facing ones, is reported as false.
     */
    @Override
    public boolean canBeClosed() {
        try {
            checkIfCanBeClosed();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean containsReverseReturn() {
        return CollectionUtils.findElement(getEvents(), ReturnReverseEvent.class) != null;
    }

    private boolean containsLeaseReturn() {
        return CollectionUtils.findElement(getEvents(), ReturnLeaseEvent.class) != null;
    }

    public boolean isDispatchedFully() {
        return getUndispatchedOrderLines().isEmpty();
    }

    /**
     * Run on every save: group orders must carry no header discount, and the order must not be
     * empty.
     */
    private void checkGroupOrderDiscountAndIfOrderEmpty() {
        if (isGroupOrder() && getDiscount() != null) {
            throw new BusinessException(I18n.i18n("SalesOrder.GroupOrderHasDiscountError",
                    "Group order should not have a discount!"));
        }
        checkIfEmpty();
    }

    private void updateInventoryTransferEvents(Session session) {
        for (InventoryTransferOrderEvent event : CollectionUtils.findAll(getEvents(), InventoryTransferOrderEvent.class)) {
            event.save(session);
        }
    }

    /**
     * Folds the lines starting from null, so an empty list leaves a null discount. Totals are
     * recalculated afterwards in every case.
     */
    @Override
    public void recalculateDiscount() {
        Discount totalDiscount = null;
        for (DiscountLine discountLine : getDiscountLines()) {
            totalDiscount = discountLine.getDiscount().multiply(totalDiscount);
        }
        this.discount = totalDiscount;
        recalculateTotals();
    }

    /**
     * A zero discount is treated as null. The discount lines are replaced only when the value
     * differs, and valid dispatch documents are always recalculated.
     */
    public void updateDiscount(Discount discount) {
        if (discount != null && discount.getMathValue().compareTo(BigDecimal.ZERO) == 0) {
            discount = null;
        }
        if (ObjectUtils.isDifferent(getDiscount(), discount)) {
            getDiscountLines().clear();
            if (discount != null) {
                getDiscountLines().add(new DiscountLine(null, discount));
                recalculateTotals();
            }
        }

        for (DispatchDocument dispatchDocument : getValidDispatchDocuments()) {
            dispatchDocument.recalculateTotals();
        }
    }

    /**
     * Queues every line, from course 0 up. With manual course triggering, the serving course
     * becomes the smallest positive course, but at least 1: courses {0,2,3} give 2, and only
     * course 0 gives 1.
     */
    @Override
    protected void performTransitionFromInitializingToOpen() {
        int firstCourse = createPendingPreparationLines(0);
        if (OrganizationUnitSettings.getInstance().isManuallyTriggerCourses()) {
            setServingCourse(Integer.max(1, firstCourse));
        }
    }

    /**
     * Queues each line whose course is at least startingCourse and returns the smallest positive
     * course among them, or 0. Example: start 2 with lines of courses 1,3,0 queues only the
     * course-3 line and returns 3.
     */
    private int createPendingPreparationLines(int startingCourse) {
        SortedSet<Integer> courses = new TreeSet<>();
        for (OrderLine orderLine : getOrderLines()) {
            int lineCourse = orderLine.getCourse();
            if (lineCourse < startingCourse) {
                continue;
            }
            addPendingLine(orderLine, false);
            if (lineCourse > 0) {
                courses.add(lineCourse);
            }
        }
        return courses.isEmpty() ? 0 : courses.first();
    }

    public int getNextCourse() {
        int servingCourse = getServingCourse();
        int nextCourse = -1;
        for (OrderLine orderLine : getOrderLines()) {
            int lineCourse = orderLine.getCourse();
            if (lineCourse > servingCourse) {
                if (nextCourse > servingCourse) {
                    if (lineCourse < nextCourse) {
                        nextCourse = lineCourse;
                    }
                } else {
                    nextCourse = lineCourse;
                }
            }
        }
        return nextCourse;
    }

    /**
     * The quantity is negated for cancellations, so preparation receives a negative amount for the
     * same line.
     */
    public void addPendingLine(OrderLine orderLine, boolean negate) {
        pendingLines.add(new PreparationLine(orderLine, negate ? orderLine.getQuantity().getAmount().negate() : orderLine.getQuantity().getAmount()));
    }

    public Quotation getValidQuotation() {
        for (Quotation quotation : getQuotations()) {
            if (!quotation.isCancelled()) {
                return quotation;
            }
        }
        return null;
    }

    public void updateQuotation() {
        for (Quotation quotation : getQuotations()) {
            quotation.recalculateTotals();
        }
    }

    /**
     * The order is opened first, events are built from pendingLines, the lines go to the Mediator,
     * and only then is the queue cleared.
     */
    @Override
    public void prepare(Date timestamp, Session session) {
        openIfInitializing();
        createPreparationEvents(timestamp);
        Mediator.getInstance().prepareDrinkomatic(pendingLines);
        clearPendingLines();
    }

    /**
     * Queues every line from the next course upward, but moves the serving course only to the
     * lowest of them. Example: serving 1 with lines of courses 1,3,4 queues 3 and 4 and sets
     * serving to 3. With manual triggering, createPreparationEvents then skips the course-4 line.
     */
    private void prepareNextCourse() {
        int nextCourse = getServingCourse() + 1;
        int actualNextCourse = createPendingPreparationLines(nextCourse);
        setServingCourse(Integer.max(nextCourse, actualNextCourse));
        createPreparationEvents(DateUtils.now());
        Mediator.getInstance().prepareDrinkomatic(pendingLines);
        clearPendingLines();
    }

    /**
     * The course is prepared in memory before the transaction starts. A runtime failure rolls back
     * the save and is rethrown, while the in-memory changes stay.
     */
    public void executeNextCourse(Session session) {
        prepareNextCourse();
        Transaction tx = session.beginTransaction();
        try {
            save(session);
            tx.commit();
        } catch (RuntimeException e) {
            tx.rollback();
            throw e;
        }
    }

    public void executeAllPendingCourses() {
        int course = getServingCourse();
        for (OrderLine orderLine : getOrderLines()) {
            if (orderLine.getCourse() > getServingCourse()) {
                if (!pendingLines.stream().anyMatch(preparationLine -> preparationLine.isForOrderLine(orderLine))) {
                    addPendingLine(orderLine, false);
                    course = Integer.max(course, orderLine.getCourse());
                }
            }
        }

        setServingCourse(course);
        createPreparationEvents(DateUtils.now());
    }

    public Integer getMaxCourse() {
        return maxCourse;
    }

    @Override
    public void clearPendingLines() {
        pendingLines.clear();
    }

    /**
     * For each pending line with a product, it checks each of the product's preparation points for
     * the vendor. A point is used only if it lies in the order's service area and is enabled, and,
     * when primary points are in use, is in the primary set. Each point gets at most one event,
     * and each line is copied into it.
     */
    private void createPreparationEvents(Date timestamp) {
        Set<OrderPreparationPoint> primaryOrderPreparationPoints = getPrimaryOrderPreparationPoints();

        for (PreparationLine preparationLine : pendingLines) {
            CatalogProduct catalogProduct = preparationLine.getCatalogProduct();
            if (catalogProduct == null) {
                continue;
            }
            // With manual triggering, lines whose course is above the serving course produce no
            // events yet.
            if (OrganizationUnitSettings.getInstance().isManuallyTriggerCourses() && preparationLine.getCourse() > getServingCourse()) {
                continue;
            }

            for (OrderPreparationPoint orderPreparationPoint : catalogProduct.getOrderPreparationPoints(getVendor().getParty())) {
                if (isPreparationPointInServiceAreaOfThisOrder(orderPreparationPoint)) {
                    if (orderPreparationPoint.isEnabled() &&
                            (!OrganizationUnitSettings.getInstance().isPrimaryPreparationPointInUse() ||
                                    primaryOrderPreparationPoints == null ||
                                    primaryOrderPreparationPoints.contains(orderPreparationPoint))) {
                        PreparationEvent event = pendingPreparationEventsMap.get(orderPreparationPoint);
                        if (event == null) {
                            event = new PreparationEvent(this, orderPreparationPoint);
                            if (timestamp != null) {
                                event.setTimestamp(timestamp);
                            }
                            pendingPreparationEventsMap.put(event.getOrderPreparationPoint(), event);
                        }
                        event.getLines().add(new PreparationLine(preparationLine));
                    }
                }
            }
        }
    }

    /**
     * Returns null when primary preparation points are not in use, which createPreparationEvents
     * treats as no restriction. A product without a primary point contributes all of its points
     * for the vendor.
     */
    private Set<OrderPreparationPoint> getPrimaryOrderPreparationPoints() {
        if (!OrganizationUnitSettings.getInstance().isPrimaryPreparationPointInUse()) {
            return null;
        }
        Set<OrderPreparationPoint> primaryOrderPreparationPoints = new HashSet<>();
        for (PreparationLine preparationLine : pendingLines) {
            CatalogProduct catalogProduct = preparationLine.getCatalogProduct();
            if (catalogProduct == null) {
                continue;
            }
            if (catalogProduct.getPrimaryOrderPreparationPoint() == null) {
                primaryOrderPreparationPoints.addAll(catalogProduct.getOrderPreparationPoints(getVendor().getParty()));
            } else {
                primaryOrderPreparationPoints.add(catalogProduct.getPrimaryOrderPreparationPoint());
            }
        }

        return primaryOrderPreparationPoints;
    }

    /**
     * Issues an invoice without a timestamp, number or reference, with due days from the customer
     * and the customer's predefined description.
     */
    public Invoice issueInvoice() {
        return issueInvoice(null, null, null, null, null, getPredefinedInvoiceDescription(), false);
    }

    public Invoice issueInvoiceAndDispatch() {
        return issueInvoice(null, null, null, null, null, getPredefinedInvoiceDescription(), true);
    }

    public Invoice issueInvoice(Date timestamp,
                                @Nullable DocumentNumber invoiceNumber,
                                @Nullable PaymentReference paymentReference,
                                Integer paymentDueDays, DateTimeInterval dispatchDateInterval,
                                String description, boolean serveAsDispatchDocument) {
        return issueInvoice(timestamp, invoiceNumber, paymentReference, paymentDueDays,
                dispatchDateInterval, description, serveAsDispatchDocument, false);
    }

    /**
     * For sales-book invoices the due days are 0, the dispatch interval is open at the start and
     * ends at the timestamp, the invoice serves as a dispatch document, and the timestamp is
     * honoured.
     */
    public Invoice issueInvoiceForSalesBook(Date timestamp, String description) {
        return issueInvoice(timestamp, null, null, 0, new DateTimeInterval(null, timestamp),
                description, true, true);
    }

    /**
     * A special invoice skips the emptiness check in checkIfInvoiceCanBeIssued.
     */
    public Invoice issueSpecialInvoice(SpecialInvoiceType type) {
        return issueInvoice(null, null, null, 0, null, null, false, false, type);
    }

    private Invoice issueInvoice(Date timestamp,
                                 @Nullable DocumentNumber invoiceNumber,
                                 @Nullable PaymentReference paymentReference,
                                 Integer paymentDueDays, DateTimeInterval dispatchDateInterval,
                                 String description, boolean serveAsDispatchDocument,
                                 boolean salesBookOrder) {
        return issueInvoice(timestamp, invoiceNumber, paymentReference, paymentDueDays,
                dispatchDateInterval, description, serveAsDispatchDocument, salesBookOrder, null);
    }

    private Invoice issueInvoice(Date timestamp,
                                 @Nullable DocumentNumber invoiceNumber,
                                 @Nullable PaymentReference paymentReference,
                                 Integer paymentDueDays, DateTimeInterval dispatchDateInterval,
                                 String description, boolean serveAsDispatchDocument,
                                 boolean salesBookOrder, SpecialInvoiceType specialInvoiceType) {
        // The timestamp is applied only for sales-book invoices or a non-fiscal default party, and
        // a preset number only for a non-fiscal party. Missing due days come from the customer's
        // default, or 0 without a customer.
        openIfInitializing();

        boolean isNonFiscal = Party.defaultParty().isNonFiscalParty();

        Invoice invoice = new Invoice(this);
        if (specialInvoiceType != null) {
            invoice.setSpecialInvoiceType(specialInvoiceType);
        }
        invoice.setDiscount(getDiscount());
        if ((salesBookOrder || isNonFiscal) && timestamp != null) {
            invoice.setDocumentTimestamp(timestamp);
        }

        if (isNonFiscal && invoiceNumber != null) {
            invoice.setNumber(invoiceNumber);
        }
        if (dispatchDateInterval != null) {
            invoice.setDispatchDateInterval(dispatchDateInterval);
        }
        if (paymentReference != null) {
            invoice.setPaymentReference(paymentReference, true);
        }
        if (paymentDueDays == null) {
            if (getPurchaser() != null && getPurchaser().getParty().getCustomer() != null) {
                paymentDueDays = getPurchaser().getParty().getCustomer().getPaymentDueDaysOrDefault();
            } else {
                paymentDueDays = 0;
            }
        }
        invoice.setPaymentDueDays(paymentDueDays);
        if (description != null) {
            invoice.setDescription(description);
        }
        invoice.setSalesAgentPublicName(getSalesAgentPublicName());
        invoice.setLineMergingEnabled(OrganizationUnitSettings.getInstance().isReceiptLineMergingEnabled());

        // addInvoice throws if the order already has a valid invoice, or if it is empty and the
        // invoice is not special. All payments are then linked to the new invoice.
        addInvoice(invoice);
        for (Payment payment : getPayments()) {
            payment.setInvoice(invoice);
        }

        invoice.setServeAsDispatchDocument(serveAsDispatchDocument);
        invoice.recalculateTotals();
        setProcessed(true);
        return invoice;
    }

    /**
     * The returnProductsToInventory flag is passed on as serveAsDispatchDocument, and the payment
     * due days are fixed at 0.
     */
    public Invoice issueCreditNote(Date timestamp,
                                   @Nullable DocumentNumber invoiceNumber,
                                   DateTimeInterval dispatchDateInterval,
                                   Date confirmationDate, String description,
                                   boolean returnProductsToInventory) {
        Invoice creditNote = issueInvoice(timestamp, invoiceNumber, null, 0, dispatchDateInterval,
                description, returnProductsToInventory);
        creditNote.setCreditNote(true);
        creditNote.setCreditNoteConfirmationDate(confirmationDate);
        return creditNote;
    }

    /**
     * Dispatches all lines with a new document, then prepares, marks the order processed and saves
     * it through the checking save path.
     */
    public DispatchDocument issueDispatchDocument(Session session) {
        DispatchDocument dispatchDocument = dispatchAndCreateDocument();
        prepare(session);
        setProcessed(true);
        save(session);
        return dispatchDocument;
    }

    public DispatchDocument dispatchAndCreateDocument() {
        return dispatchAndCreateDocument(null);
    }

    public DispatchDocument dispatchAndCreateDocument(Date timestamp) {
        return dispatchAndCreateDocument(timestamp, null);
    }

    /**
     * The document holds the given lines, or every line when none are given, and is linked back to
     * the event after its totals are computed.
     */
    public DispatchDocument dispatchAndCreateDocument(Date timestamp, Set<OrderLine> orderLinesToDispatch) {
        DispatchEvent dispatchEvent = dispatch(timestamp, orderLinesToDispatch);
        DispatchDocument document = new DispatchDocument(dispatchEvent);
        addDispatchDocument(document);

        document.getOrderLines().addAll(orderLinesToDispatch == null ? getOrderLines() : orderLinesToDispatch);
        document.recalculateTotals();
        dispatchEvent.setDispatchDocument(document);
        return document;
    }

    public DispatchEvent dispatch() {
        return dispatch(null, null);
    }

    public DispatchEvent dispatch(Date timestamp) {
        return dispatch(timestamp, null);
    }

    /**
     * A null timestamp means now and null lines mean all lines. Lines already on an event that has
     * a document make the call throw. Lines on an event without a document are moved to the new
     * event.
     */
    public DispatchEvent dispatch(Date timestamp, Collection<OrderLine> orderLinesToDispatch) {
        if (timestamp == null) {
            timestamp = new Date();
        }
        openIfInitializing();
        setDefaultInventoryOnOrderLinesWithoutInventory();
        if (orderLinesToDispatch == null) {
            orderLinesToDispatch = getOrder().getOrderLines();
        }
        for (OrderLine orderLine : orderLinesToDispatch) {
            DispatchEvent dispatchEvent = getValidDispatchEventContaining(orderLine);
            if (dispatchEvent != null) {
                if (dispatchEvent.hasDispatchDocument()) {
                    throw new ValidationException(I18n.i18n("SalesOrder.OrderWasAlreadyDispatched", "This order was already dispatched!"));
                }
                dispatchEvent.removeOrderLine(orderLine);
            }
        }
        DispatchEvent dispatchEvent = createAndAddEmptyDispatchEvent(timestamp);
        dispatchEvent.addOrderLines(orderLinesToDispatch);

        return dispatchEvent;
    }

    /**
     * Adds an event with no lines, using an empty string for the constructor's text argument.
     */
    public DispatchEvent createAndAddEmptyDispatchEvent(Date timestamp) {
        DispatchEvent dispatchEvent = new DispatchEvent(timestamp, this, "");
        getEvents().add(dispatchEvent);
        return dispatchEvent;
    }

    private void setDefaultInventoryOnOrderLinesWithoutInventory() {
        for (OrderLine orderLine : getOrderLines()) {
            if (orderLine != null) {
                if (orderLine.getInventory() == null) {
                    orderLine.setDefaultInventory();
                }
            }
        }
    }

    /**
     * For the special order types, event timestamps follow the order timestamp. Events that would
     * become empty are deleted, or have their document cancelled. addNewLines is honoured only for
     * the first event that keeps lines, so new lines are not added twice.
     */
    @Override
    public void redispatch(boolean addNewLines) {
        setDefaultInventoryOnOrderLinesWithoutInventory();
        for (DispatchEvent dispatchEvent : getValidDispatchEvents()) {
            if (getSalesOrderType() == SalesOrderType.WRITE_OFF) {
                dispatchEvent.setTimestamp(getTimestamp());
            } else if (getSalesOrderType() == SalesOrderType.INTERNAL_CONSUMPTION
                    || getSalesOrderType() == SalesOrderType.CONSUMPTION
                    || getSalesOrderType() == SalesOrderType.REPRESENTATION) {
                dispatchEvent.setTimestamp(getTimestamp());
            }
            if (!addNewLines && dispatchEvent.willBeEmptyAfterLinesAreReplaced()) {
                if (dispatchEvent.getDispatchDocument() == null) {
                    dispatchEvent.delete(getSession());
                } else {
                    dispatchEvent.getDispatchDocument().cancel();
                }
            } else {
                dispatchEvent.replaceOldOrderLinesWithNewOrderLinesAndDeleteDeletedLines(addNewLines);
                addNewLines = false;
            }
            if (dispatchEvent.getDispatchDocument() != null) {
                dispatchEvent.getDispatchDocument().synchronizeLinesWith(dispatchEvent);
            }
        }
    }

    /**
     * Prefers the vendor party's settings. With no vendor or no settings it falls back to the
     * global instance, or null when useGlobalsIfNull is false.
     */
    @Override
    public OrganizationUnitSettings getOrgUnitSettings(boolean useGlobalsIfNull) {
        OrganizationUnitSettings orgUnitSettings = null;
        if (getVendor() != null) {
            orgUnitSettings = getVendor().getParty().getOrganizationUnitSettings();
        }
        return orgUnitSettings == null ? (useGlobalsIfNull ? OrganizationUnitSettings.getInstance() : null) : orgUnitSettings;
    }

    /**
     * Payments for catalog products with a default payment method are added first. The given
     * amount, reduced by those, is then added with the given method, without amend events.
     */
    public void addPaymentAndDefaultCatalogPaymentIfMissing(PaymentMethod paymentMethod, Money amount) {
        if (!validateAddPayment()) {
            return;
        }
        Invoice invoice = getValidInvoice();

        addPaymentWithoutEvent(paymentMethod, handleCatalogProductDefaultPaymentMethods(amount, invoice), invoice);
    }

    /**
     * Returns false when the order has no lines and nothing is due, or is already fully paid.
     * Example: due 50 and paid 50 leave 0, so it returns false. An order without a valid invoice
     * throws.
     */
    private boolean validateAddPayment() {
        Money amount = getAmountDue();
        if (amount.getAmount().compareTo(BigDecimal.ZERO) == 0 && getOrderLines().isEmpty()) {
            return false;
        }
        if (!getAmountPaid().isZero()) {
            amount = amount.subtract(getAmountPaid());
            if (amount.isZero()) {
                return false;
            }
        }
        Invoice invoice = getValidInvoice();
        if (invoice == null) {
            throw new IllegalArgumentException(
                    "addDefaultPaymentIfMissing can only update SalesOrders with an Invoice!");
        }
        return true;
    }

    /**
     * Pays the remaining due amount with the global default method after catalog product payments.
     * A non-zero discount on that method is then applied as the header discount.
     */
    public void addDefaultPaymentIfMissing() {
        if (!validateAddPayment()) {
            return;
        }
        Invoice invoice = getValidInvoice();

        Money amount = handleCatalogProductDefaultPaymentMethods(getAmountDue().subtract(getAmountPaid()), invoice);

        PaymentMethod defaultPaymentMethod = GlobalSettings.getInstance().getDefaultPaymentMethod();
        addPaymentWithoutEvent(defaultPaymentMethod, amount, invoice);

        if (defaultPaymentMethod.getDiscount() != null) {
            if (!defaultPaymentMethod.getDiscount().isZero()) {
                updateDiscount(defaultPaymentMethod.getDiscount());
            }
        }
    }

    /**
     * Adds one payment of the method's value per whole unit of quantity, since intValue truncates.
     * Example: quantity 3 and value 5 add three payments and reduce the amount by 15; quantity 2.5
     * adds two.
     */
    private Money handleCatalogProductDefaultPaymentMethods(Money amount, Invoice invoice) {
        for (OrderLine orderLine : getOrderLines()) {
            CatalogProduct catalogProduct = orderLine.getCatalogProduct();
            if (catalogProduct != null && catalogProduct.isDefaultPaymentMethodSet()) {
                PaymentMethod method = catalogProduct.getDefaultPaymentMethod();
                for (int i = 0; i < orderLine.getQuantity().getAmount().intValue(); i++) {
                    addPaymentWithoutEvent(method, method.getValue(), invoice);
                    amount = amount.subtract(method.getValue());
                }
            }
        }
        return amount;
    }

    @Override
    public void addInvoice(Invoice invoice) {
        checkIfInvoiceCanBeIssued(invoice.isSpecialInvoice());
        super.addInvoice(invoice);
    }

    public void addPayment(PaymentMethod paymentMethod, Money amount, Invoice invoice) {
        addPayment(createPayment(paymentMethod, amount, invoice), null, true);
    }

    public void addPayment(PaymentMethod paymentMethod, Money amount, Invoice invoice, boolean addAmendEvent) {
        addPayment(createPayment(paymentMethod, amount, invoice), null, addAmendEvent);
    }

    public void addPaymentWithoutEvent(PaymentMethod paymentMethod, Money amount, Invoice invoice) {
        addPayment(createPayment(paymentMethod, amount, invoice), null, false);
    }

    public AcceptedPayment createPayment(PaymentMethod paymentMethod, Money amount, Invoice invoice) {
        return createPayment(paymentMethod, amount, invoice, User.currentUser());
    }

    /**
     * The amount is converted to the default currency for the order-currency field, and the
     * returned money is left null.
     */
    public AcceptedPayment createPayment(PaymentMethod paymentMethod, Money amount, Invoice invoice, User user) {
        Money amountInDefaultCurrency = CurrencyConverter.exchange(amount, Money.getDefaultCurrency());
        return new AcceptedPayment(this, user, invoice, paymentMethod, amount, null, amountInDefaultCurrency, Workstation.currentWorkstation());
    }

    @Override
    public void changeSalesAgentToCurrentUser() {
        changeSalesAgentToCurrentUser(true);
    }

    /**
     * With validation on, an organization unit registered for fiscal reporting requires a VAT
     * number on any operator who is not a foreign operator. The sales agent becomes the current
     * user's party.
     */
    public void changeSalesAgentToCurrentUser(boolean validateUser) {
        User user = User.currentUser();
        Party party = user.getParty();
        if (validateUser) {
            // If an operator is not foreign, it has to have a tax number
            if (OrganizationUnitSettings.getInstance().isRegisteredToFurs() && !party.isForeignOperator()) {
                String vatNumber = party.getVatNumber();
                if (vatNumber == null || vatNumber.isEmpty()) {
                    throw new ValidationException(
                            si.quasara.common.i18n.I18n.i18n("CroFiscalManager.NoTaxNumberOnSalesAgent",
                                    "No tax number on sales agent {0}", user.getUsername())
                    );
                }
            }
        }
        setSalesAgent(PartySummary.create(party, null));
    }

    /**
     * When dispatching from a consignee's inventory, this uses the consignee role of the delivery
     * receiver, or null without one. Otherwise it uses the workstation's default inventory.
     */
    public Inventory getSalesInventory(Session session) {
        if (isDispatchFromConsigneesInventory()) {
            Consignee consignee = getDeliveryReceiver().getParty().getConsigneeRole();
            return consignee == null ? null : consignee.getInventory();
        }
        return getWorkstation().getDefaultInventory(session);
    }

    @Override
    public Set<CardEvent> getCardEvents() {
        return cardEvents;
    }

    public void setModifiedByNonOwner(boolean modifiedByNonOwner) {
        this.modifiedByNonOwner = modifiedByNonOwner;
    }

    public boolean isModifiedByNonOwner() {
        return modifiedByNonOwner;
    }

    @Override
    public Card getCard() {
        return card;
    }

    @Override
    public void setCard(Card card) {
        this.card = card;
    }

    public static void setPerformDispatchFromConsigneesInventoryChecking(boolean performDispatchFromConsigneesInventoryChecking) {
        SalesOrder.performDispatchFromConsigneesInventoryChecking = performDispatchFromConsigneesInventoryChecking;
    }

    /**
     * An order without service points accepts every preparation point. Otherwise the point must
     * serve the area of at least one service point.
     */
    private boolean isPreparationPointInServiceAreaOfThisOrder(OrderPreparationPoint orderPreparationPoint) {
        if (getServicePoints().isEmpty()) {
            return true;
        }

        for (ServicePoint servicePoint : getServicePoints()) {
            ServiceArea serviceArea = servicePoint.getServiceArea();
            if (orderPreparationPoint.getServiceAreas().contains(serviceArea)) {
                return true;
            }
        }

        return false;
    }

    public NewSalesOrderType getNewSalesOrderType() {
        return NewSalesOrderType.valueOf(getSalesOrderType(), isDispatchFromConsigneesInventory());
    }

    /**
     * Unites the intervals of all orders and returns null for an empty collection.
     */
    public static DateTimeInterval findDispatchDateInterval(Collection<SalesOrder> salesOrders) {
        DateTimeInterval dispatchDateInterval = null;
        for (SalesOrder so : salesOrders) {
            dispatchDateInterval = dispatchDateInterval == null ? so.findDispatchDateInterval() :
                    dispatchDateInterval.union(so.findDispatchDateInterval());
        }
        return dispatchDateInterval;
    }

    /**
     * @return a DateTimeInterval that spans all dispatch events, or null when there are no dispatch events on this order
     */
    public @Nullable
    DateTimeInterval findDispatchDateInterval() {
        Date dispatchFrom = null;
        Date dispatchTo = null;
        for (DispatchEvent event : CollectionUtils.findAll(getEvents(), DispatchEvent.class)) {
            if (dispatchFrom == null || dispatchFrom.compareTo(event.getTimestamp()) > 0) {
                dispatchFrom = DateUtils.truncToDate(event.getTimestamp());
            }
            if (dispatchTo == null || dispatchTo.compareTo(event.getTimestamp()) < 0) {
                dispatchTo = DateUtils.getEndOfTheDay(event.getTimestamp());
            }
        }
        if (dispatchFrom != null) {
            return new DateTimeInterval(DateUtils.truncToMinute(dispatchFrom), DateUtils.getEndOfMinute(dispatchTo));
        } else {
            return null;
        }
    }

    /*
     * Reverses and returns.
     */

    public ReverseEvent issueReverse(Date date, Inventory fromInventory) {
        ReverseEvent reverseEvent = new ReverseEvent(this);
        reverseEvent.setFromInventory(fromInventory);
        reverseEvent.setTimestamp(date);
        getEvents().add(reverseEvent);
        return reverseEvent;
    }

    /**
     * Records the return of reversed goods into the given inventory.
     */
    public ReturnReverseEvent issueReverseReturn(Date date, Inventory toInventory) {
        ReturnReverseEvent returnEvent = new ReturnReverseEvent(this);
        returnEvent.setToInventory(toInventory);
        returnEvent.setTimestamp(date);
        getEvents().add(returnEvent);
        return returnEvent;
    }

    /*
     * Rents and brings back.
     */

    public LeaseEvent issueLease(Date date, Inventory fromInventory) {
        LeaseEvent event = new LeaseEvent(this);
        event.setFromInventory(fromInventory);
        event.setTimestamp(date);
        getEvents().add(event);
        return event;
    }

    /**
     * Records the return of leased goods into the given inventory; checkIfCanBeClosed lets lease
     * orders close once this exists.
     */
    public ReturnLeaseEvent issueLeaseReturn(Date date, Inventory toInventory) {
        ReturnLeaseEvent event = new ReturnLeaseEvent(this);
        event.setToInventory(toInventory);
        event.setTimestamp(date);
        getEvents().add(event);
        return event;
    }

    /*
     * Validations	
     */

    public void checkIfInvoiceCanBeIssued(boolean specialInvoice) {
        if (!specialInvoice) {
            checkIfEmpty();
        }

        Invoice invoice = getValidInvoice();
        if (invoice != null) {
            throw new UserException(I18n.i18n("OrderEventsSet.OrderAlreadyHasAnInvoiceException",
                    "This order already has an invoice ({0}).",
                    invoice.getNumber().getFullNumber()));
        }
    }

    /**
     * The quotation check runs before the emptiness check, so an order with a valid quotation
     * reports that first.
     */
    public void checkIfQuotationCanBeIssued() {
        if (getValidQuotation() != null) {
            throw new BusinessException(I18n.i18n("OrderEventsSet.OrderAlreadyHasAQuotationException",
                    "This order already has a quotation ({0}).",
                    getValidQuotation().getNumber().getFullNumber()));
        }
        checkIfEmpty();
    }

    public void checkIfReverseCanBeIssued() {
        checkIfEmpty();
    }

    public void checkIfReverseReturnCanBeIssued() {
        checkIfEmpty();
    }

    /**
     * An empty order is accepted only when it is cancelled, linked to an inventory revision, or
     * has a special invoice.
     */
    private void checkIfEmpty() {
        if (isEmpty() && !isCancelled() && !isConsumptionOrderForInventoryRevision() && !hasSpecialInvoice()) {
            throw new BusinessException(I18n.i18n("SalesOrder.NoOrderLines", "Order must have at least one order line!"));
        }
    }

    private boolean hasSpecialInvoice() {
        return hasInvoice() && getValidInvoice().isSpecialInvoice();
    }

    /**
     * A group order is empty when it has no sub orders, even if it has lines of its own.
     */
    private boolean isEmpty() {
        if (isGroupOrder()) {
            return getSubOrders().isEmpty();
        } else {
            return getOrderLines().isEmpty();
        }
    }

    private boolean isConsumptionOrderForInventoryRevision() {
        return inventoryRevision != null;
    }

    /**
     * Fails when there are no lines at all, or when every line is already on some dispatch event.
     */
    public void checkIfDispatchDocumentCanBeIssued() {
        checkIfEmpty();
        if (isDispatchedFully()) {
            throw new UserException(I18n.i18n("OrderEventsSet.OrderWasAlreadyDispatchInFull", "This order " +
                    "was already dispatched in full."));
        }
    }

    /**
     * Searches every dispatch event, including those whose document is cancelled.
     */
    private DispatchEvent getValidDispatchEventContaining(OrderLine orderLine) {
        for (DispatchEvent dispatchEvent : getDispatchEvents()) {
            for (OrderLine line : dispatchEvent.getOrderLines()) {
                if (line.equals(orderLine)) {
                    return dispatchEvent;
                }
            }
        }
        return null;
    }

    public Set<OrderLine> getDispatchedOrderLines() {
        Set<OrderLine> set = new HashSet<>();
        for (DispatchEvent dispatchEvent : getDispatchEvents()) {
            set.addAll(dispatchEvent.getOrderLines());
        }
        return set;
    }

    /**
     * Removal relies on OrderLine.equals matching the lines held by the dispatch events.
     */
    public List<OrderLine> getUndispatchedOrderLines() {
        List<OrderLine> undispatchedOrderLines = new ArrayList<>(getOrderLines());
        undispatchedOrderLines.removeAll(getDispatchedOrderLines());
        return undispatchedOrderLines;
    }

    public boolean hasProductOrderLines() {
        return !getProductOrderLines().isEmpty();
    }

    private List<OrderLine> getProductOrderLines() {
        ArrayList<OrderLine> list = new ArrayList<>();
        for (OrderLine orderLine : getOrderLines()) {
            if (orderLine.isProductOrderLine()) {
                list.add(orderLine);
            }
        }
        return list;
    }


    /**
     * @deprecated Do not use this for new sales orders, it is here for compatibility just for old ones.
     */
    @Override
    @Deprecated
    public DispatchDocument getDispatchDocument() {
        return getDispatchDocuments().isEmpty() ? null : getDispatchDocuments().iterator().next();
    }

    @Override
    public boolean isSalesOrder() {
        return true;
    }

    /**
     * The assert requires at least two orders unless the default party's isMNZ flag is set.
     * Vendor, sales agent and purchaser come from the first order; the sales agent is then
     * switched to the current user, with VAT number validation.
     */
    public static SalesOrder createGroupOrder(List<SalesOrder> salesOrders) {
        assert Party.defaultParty().isMNZ() || salesOrders.size() > 1;

        SalesOrder firstSubOrder = salesOrders.get(0);
        SalesOrder groupOrder = new SalesOrder(SalesOrderType.GROUP, firstSubOrder.getVendor(),
                firstSubOrder.getSalesAgent());
        groupOrder.setPurchaser(PartySummary.create(firstSubOrder.getPurchaser().getParty()));
        groupOrder.addSubOrders(salesOrders);

        groupOrder.recalculateTotals();
        groupOrder.changeSalesAgentToCurrentUser();
        groupOrder.setProcessed(true);

        return groupOrder;
    }

    /**
     * Returns an Event which will be used for printing. For consignment orders, it is the corresponding ConsignmentEvent.
     */
    @Override
    public OrderEvent getPrintableEvent() {
        if (getSalesOrderType() == SalesOrderType.CONSIGNMENT) {
            return CollectionUtils.findElement(getEvents(), ConsignmentEvent.class);
        }
        return super.getPrintableEvent();
    }

    /**
     * Checks whether this order can be voided.
     */
    public void checkIfCanBeVoided() {
        if (!getPayments().isEmpty()) {
            throw new UserException(I18n.i18n("SalesOrder.CannotVoidOrderBecauseItContainsPayments",
                    "The order {0} cannot be voided, since it contains at least one payment.", getNumber()));
        }
    }

    public ReverseEvent getReverseEvent() {
        return CollectionUtils.findElement(getEvents(), ReverseEvent.class);
    }

    public ReturnReverseEvent getReturnReverseEvent() {
        return CollectionUtils.findElement(getEvents(), ReturnReverseEvent.class);
    }

    public LeaseEvent getLeaseEvent() {
        return CollectionUtils.findElement(getEvents(), LeaseEvent.class);
    }

    public ReturnLeaseEvent getReturnLeaseEvent() {
        return CollectionUtils.findElement(getEvents(), ReturnLeaseEvent.class);
    }

    public String getServicePointsAsString() {
        return StringUtils.build(getServicePoints(), ", ", ", ", "name");
    }

    public void setSalesAgentToCurrentUser() {
        setSalesAgent(PartySummary.create(User.currentUser().getParty()));
    }

    public void clearDispatchDocuments() {
        getDispatchDocuments().removeAll(getValidDispatchDocuments());
    }

    /**
     * Copies the lines, purchaser, service points and header discount into a new order of the same
     * type for the current user. The member code is copied only when it is set.
     */
    public static SalesOrder createDuplicatedInstance(Order order) {
        SalesOrder instance = new SalesOrder(order.getSalesOrderType());
        instance.getOrderLines().addAll(order.getOrderLines().createCopies());
        instance.setPurchaser(order.getPurchaser());
        instance.changeServicePoints(order.getServicePoints());
        instance.updateDiscount(order.getDiscount());

        if (order.isVecerMemberSet()) {
            instance.setVecerMemberCode(order.getVecerMemberCode());
        }

        return instance;
    }

    /**
     * Negates the quantities of all order lines and the amounts of all payments.
     */
    public void negate() {
        OrderLineAgeCheck orderLineAgeCheck = OrderLineAgeCheck.getInstance();
        orderLineAgeCheck.disable();
        try {
            for (OrderLine line : getOrderLines()) {
                OrderLine copy = OrderLine.createFrom(line);
                copy.setQuantity(line.getQuantity().negate(), false);
                getOrderLines().replace(line, copy);
            }
        } finally {
            orderLineAgeCheck.enable();
        }
        for (Payment payment : getPayments()) {
            payment.setMoneyPaidInOrderCurrency(payment.getMoneyPaidInOrderCurrency().negate());
        }
    }

    /**
     * Returns an empty string when there is no purchaser or customer.
     */
    public String getPredefinedInvoiceDescription() {
        Customer customer = getCustomer();
        return customer != null ? customer.getPredefinedInvoiceDescription() : "";
    }

    private Customer getCustomer() {
        if (getPurchaser() != null) {
            return getPurchaser().getParty().getCustomer();
        }
        return null;
    }

    public void setPaidWithPrepaidCard() {
        this.paidWithPrepaidCard = true;
    }

    public void setOnSaveHook(OnSaveHook onSaveHook) {
        this.onSaveHook = onSaveHook;
    }

    public void setPreSaveHook(PreSaveHook preSaveHook) {
        this.preSaveHook = preSaveHook;
    }

    /**
     * Clear amend order line events ONLY
     */
    public void clearAmendOrderLineEvents() {
        getEvents().removeAll(CollectionUtils.findAll(getEvents(), AmendOrderLineEvent.class));
    }

    @Override
    public void changeServicePoints(ServicePoint servicePoint) {
        changeServicePoints(servicePoint == null ? Collections.emptySet() : Collections.singleton(servicePoint));
    }

    @Override
    public void changeServicePoints(Collection<ServicePoint> servicePoints) {
        if (getServicePoints().equals(new HashSet<>(servicePoints))) {
            return;
        }

        String oldServicePoints = getServicePointsAsString();

        Set<ServicePoint> set = getModifiableServicePoints();
        set.clear();
        set.addAll(servicePoints);

        if (GlobalSettings.getInstance().isRecordOrderHistory() && getStatus() != OrderStatus.INITIALIZING) {
            getEvents().add(new AmendServicePointEvent(this, oldServicePoints, getServicePointsAsString()));
        }
    }

    /**
     * Changes the set without checks and without recording an AmendServicePointEvent.
     */
    public void replaceServicePointWithoutSavingHistory(ServicePoint oldServicePoint, ServicePoint newServicePoint) {
        getModifiableServicePoints().remove(oldServicePoint);
        getModifiableServicePoints().add(newServicePoint);
    }

    /**
     * Adding a point already present is a no-op. Otherwise a history event is recorded under the
     * same conditions as in changeServicePoints.
     */
    public void addServicePoint(ServicePoint servicePoint) {
        if (getServicePoints().contains(servicePoint)) {
            return;
        }

        String oldServicePoints = getServicePointsAsString();
        getModifiableServicePoints().add(servicePoint);

        if (GlobalSettings.getInstance().isRecordOrderHistory() && getStatus() != OrderStatus.INITIALIZING) {
            getEvents().add(new AmendServicePointEvent(this, oldServicePoints, getServicePointsAsString()));
        }
    }

    /**
     * The serving course is kept in the inherited zzLong1 field, and getServingCourse reads it
     * back as −1 while unset.
     */
    public void setServingCourse(int course) {
        this.zzLong1 = (long) course;
    }

    public int getServingCourse() {
        return zzLong1 == null ? -1 : zzLong1.intValue();
    }

    /**
     * The identifier is kept in the inherited zzString1 field.
     */
    public String getWoltOrderId() {
        return zzString1;
    }

    public String setWoltOrderId(String woltOrderId) {
        return this.zzString1 = woltOrderId;
    }

    /**
     * Stored as JSON in zzString2, with null clearing it. Serialization errors are rethrown
     * unchecked.
     */
    public void setAdditionalProperties(SalesOrderAdditionalProperties additionalProperties) {
        if (additionalProperties == null) {
            this.zzString2 = null;
        } else {
            try {
                this.zzString2 = new JsonSerDeserializer<SalesOrderAdditionalProperties>().toJson(additionalProperties);
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Never returns null: an empty or null value yields a fresh default object. Parse errors are
     * rethrown unchecked.
     */
    public SalesOrderAdditionalProperties getAdditionalProperties() {
        if (StringUtils.isEmptyOrNull(zzString2)) {
            return new SalesOrderAdditionalProperties();
        }
        try {
            Class<SalesOrderAdditionalProperties> clazz = SalesOrderAdditionalProperties.class;
            return new JsonSerDeserializer<SalesOrderAdditionalProperties>().fromJson(zzString2, clazz);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public InventoryRevision getInventoryRevision() {
        return inventoryRevision;
    }

    public void setInventoryRevision(InventoryRevision inventoryRevision) {
        this.inventoryRevision = inventoryRevision;
    }

    public void markAsSavedTemporarily() {
        wasSavedTemporarily = true;
    }

    /**
     * Gives SingleAndAdditionalSet read and write access to the servicePoint field, which it
     * combines with additionalServicePoints into the one set returned by
     * getModifiableServicePoints.
     */
    private class ServicePointFieldProxy implements ValueHolder<ServicePoint> {

        @Override
        public ServicePoint getValue() {
            return servicePoint;
        }

        @Override
        public void setValue(ServicePoint value) {
            servicePoint = value;
        }
    }

    /**
     * Throws OrderAlreadyProcessedException once the processed flag is set.
     */
    public void checkIfAlreadyProcessed() {
        if (isProcessed()) {
            throw new OrderAlreadyProcessedException();
        }
    }

    @Override
    public void addSubOrderInternal(Order order) {
        setSalesOrderType(SalesOrderType.GROUP);
        super.addSubOrderInternal(order);
    }

    @Override
    public void restore() {
        super.restore();
        // Dispatch orders
        if (getSalesOrderType() == SalesOrderType.WRITE_OFF
                || getSalesOrderType() == SalesOrderType.REPRESENTATION
                || getSalesOrderType() == SalesOrderType.CONSUMPTION
                || getSalesOrderType() == SalesOrderType.INTERNAL_CONSUMPTION) {
            dispatch(getDateReceived());
        }
    }

    public void setServingCourseIncreased(boolean increased) {
        servingCourseIncreased = increased;
    }

    public boolean isServingCourseIncreased() {
        return servingCourseIncreased;
    }

    /**
     * True when a pending line has a positive course below tillCourse. Example: tillCourse 3 with
     * pending courses 0 and 3 gives false, while a course-2 line gives true.
     */
    public boolean hasPendingLines(int tillCourse) {
        for (PreparationLine pendingLine : pendingLines) {
            int pendingLineCourse = pendingLine.getCourse();
            if ((pendingLineCourse > 0 && pendingLineCourse < tillCourse)) {
                return true;
            }
        }
        return false;
    }
}
