/*
 * Defines the abstract persisted order that concrete order types extend. It maps the party roles,
 * lines, event history, attached documents, payments and group/sub-order links to the shared
 * orders table, and runs a status machine from INITIALIZING through OPEN to CLOSED or CANCELLED.
 * Most amending setters first call checkIfEditable and, while the order is OPEN, need an amend
 * reason so they can record an amend event through addEvent. save closes the order automatically
 * when allowed, recomputes the stored gross and net totals from lines and sub-orders, persists,
 * resets the amend reason and broadcasts ORDER_CHANGED. The nested Hql class builds query
 * fragments for the same totals.
 */
package si.quasara.blagajna.order.data;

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
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.IndexColumn;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Table;
import org.hibernate.annotations.Type;

import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.attachment.data.Attachment;
import si.quasara.blagajna.attachment.data.HasAttachments;
import si.quasara.blagajna.card.data.Card;
import si.quasara.blagajna.card.data.CardEvent;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.data.ConditionallyUpdatable;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.NotEditableException;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.document.data.BankStatementLineMapping;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.order.data.event.AmendCommentEvent;
import si.quasara.blagajna.order.data.event.AmendDescriptionEvent;
import si.quasara.blagajna.order.data.event.AmendDiscountLineEvent;
import si.quasara.blagajna.order.data.event.AmendOrderLineEvent;
import si.quasara.blagajna.order.data.event.AmendPartySummaryEvent;
import si.quasara.blagajna.order.data.event.AmendPaymentEvent;
import si.quasara.blagajna.order.data.event.AmendSalesChannelEvent;
import si.quasara.blagajna.order.data.event.AmendTermsAndConditionsEvent;
import si.quasara.blagajna.order.data.event.CancelEvent;
import si.quasara.blagajna.order.data.event.CancelInvoiceEvent;
import si.quasara.blagajna.order.data.event.CloseEvent;
import si.quasara.blagajna.order.data.event.DispatchEvent;
import si.quasara.blagajna.order.data.event.OpenEvent;
import si.quasara.blagajna.order.data.event.OrderEvent;
import si.quasara.blagajna.order.data.event.PreparationEvent;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.order.invoice.DocumentLineBasicData;
import si.quasara.blagajna.order.invoice.DocumentPrintLine;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.product.catalog.points.PointsCalculator;
import si.quasara.blagajna.product.catalog.points.PointsCalculatorFactory;
import si.quasara.blagajna.product.data.SupplierPriceList;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.user.data.NullUser;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.data.BiDirAssocUtils;
import si.quasara.common.data.DescribedEntity;
import si.quasara.common.data.Language;
import si.quasara.common.hibernate.AdditionalSql;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.common.util.Sum;

/**
 * Single-table inheritance puts every subclass in the orders table, told apart by a one-character
 * discriminator. The unique index on (discriminator, number) lets two subclasses reuse a number
 * but forbids the same number twice within one subclass.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "discriminator", columnDefinition = "varchar(1)")
@Table(
    appliesTo = "orders",
    indexes = @Index(name = "orders_purchaser_index", columnNames = {"purchaser_id"})
)
@AdditionalSql({
        "CREATE INDEX order_created_timestamp ON orders (created_timestamp);",
        "CREATE INDEX orders_vendor_party_id_index ON orders (vendor_party_id);",
        "CREATE UNIQUE INDEX orders_number_unique_idx ON orders (discriminator, number);"
})
public abstract class Order extends DescribedEntity implements ConditionallyUpdatable, HasAttachments {
    
    // Filled by the generator registered as "mggenerator" when the order is first saved; save
    // broadcasts this id right after persisting.
    @Id
    @GeneratedValue(generator = "mggenerator")
    private Long id;
    // Names the six role properties that each have a PartySummary field and a matching Party field
    // below. The list comes from Arrays.asList, so it is fixed-size: add and remove throw, but set
    // still works.
    public static final List<String> PARTY_SUMMARY_FIELDS = Arrays.asList(
            "vendor", "salesAgent", "paymentReceiver", "orderInitiator", "purchaser", "deliveryReceiver");
    
    @ManyToOne
    private SalesChannel salesChannel;

    @ManyToOne
    private OrderVariant variant;
    
    // Declared non-optional, starts as "", and the setter rejects null, so this class never writes
    // null here.
    @Basic(optional = false)
    private String termsAndConditions = "";
    
    // Each role is stored twice: the PartySummary and the Party resolved from it through getParty
    // at set time. Only the role setters write the Party fields, so changing a summary any other
    // way leaves the two out of step.
    @ManyToOne(fetch = FetchType.LAZY)
    private PartySummary vendor;
    
    @ManyToOne(fetch = FetchType.LAZY)
    private Party vendorParty;
    
    @ManyToOne(fetch = FetchType.LAZY)
    private PartySummary salesAgent;
    
    @ManyToOne(fetch = FetchType.LAZY)
    private Party salesAgentParty;
    
    @ManyToOne(fetch = FetchType.LAZY)
    private PartySummary paymentReceiver;
    
    @ManyToOne(fetch = FetchType.LAZY)
    private Party paymentReceiverParty;
    
    @ManyToOne(fetch = FetchType.LAZY)
    private PartySummary orderInitiator;
    
    @ManyToOne(fetch = FetchType.LAZY)
    private Party orderInitiatorParty;
    
    @ManyToOne(fetch = FetchType.LAZY)
    private PartySummary purchaser;
    
    @ManyToOne(fetch = FetchType.LAZY)
    private Party purchaserParty;
    
    @ManyToOne(fetch = FetchType.LAZY)
    private PartySummary deliveryReceiver;
    
    @ManyToOne(fetch = FetchType.LAZY)
    private Party deliveryReceiverParty;
    
    // The list position is persisted in the lineNumber smallint column, so the number of lines
    // must fit that column type. CascadeType.ALL makes saving or deleting the order carry through
    // to its lines.
    @OneToMany(
        cascade = CascadeType.ALL,
        mappedBy = "order"
    )
    @IndexColumn(name = "lineNumber", columnDefinition = "smallint")
    private List<OrderLine> orderLines = new ArrayList<OrderLine>();
    
    // Transient wrapper handed out by getOrderLines; it is rebuilt when missing or when it no
    // longer wraps the current orderLines instance.
    private transient OrderLineList extOrderLines;
    
    // Defaults to the moment the object is constructed. getPrintableEvent uses it as the timestamp
    // when no OpenEvent exists.
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdTimestamp = new Date();
    
    // Kept in a TreeSet under the events' natural order, which sets the iteration order. Two
    // events that compare as equal count as duplicates, so the second add is silently ignored.
    // DELETE_ORPHAN deletes any event removed from the set, as restore and
    // removeCancelInvoiceEvent do.
    @OneToMany(
        mappedBy = "order",
        cascade = CascadeType.ALL
    )
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    @Sort(type = SortType.NATURAL)
    private SortedSet<OrderEvent> orderEvents = new TreeSet<OrderEvent>();
    
    // Transient wrapper over orderEvents that getEvents hands out. addEvent writes to orderEvents
    // directly, while cancel and replacePayment add through this wrapper.
    private transient OrderEventsSet extOrderEvents;
    
    // Like the other document sets below, removing an element from the set deletes it through
    // DELETE_ORPHAN, and the document's own order property owns the link.
    @OneToMany(
            cascade = CascadeType.ALL,
            mappedBy = "order"
    )
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    private Set<Quotation> quotations = new HashSet<Quotation>();
    
    @OneToMany(
            cascade = CascadeType.ALL,
            mappedBy = "order"
    )
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    private Set<Invoice> orderInvoices = new HashSet<Invoice>();
    
    @OneToMany(
            cascade = CascadeType.ALL,
            mappedBy = "order"
    )
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    private Set<DispatchDocument> dispatchDocuments = new HashSet<DispatchDocument>();
    
    @OneToMany(
            cascade = CascadeType.ALL,
            mappedBy = "order"
    )
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    private Set<ReceivedInvoice> receivedInvoices = new HashSet<ReceivedInvoice>();
    
    @OneToMany(
            cascade = CascadeType.ALL,
            mappedBy = "order"
    )
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    private Set<ReceiptDocument> receiptDocuments = new HashSet<ReceiptDocument>();
    
    @OneToMany(
            cascade = CascadeType.ALL,
            mappedBy = "order"
    )
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    private Set<AdvancePaymentDocument> advancePaymentDocuments = new HashSet<AdvancePaymentDocument>();
    
    // Stored in a smallint column, so values beyond that column type's range cannot be persisted.
    @Basic(optional = false)
    @Column(columnDefinition = "smallint")
    private int numberOfGuests;
    
    @Basic(optional = false)
    private boolean alreadyPrinted;
    
    // Starts as INITIALIZING. Only open, reopen, cancel, restore and close change it, and the
    // editability checks read it.
    @Enumerated(EnumType.STRING)
    @Index(name = "orders_status_index")
    private OrderStatus status = OrderStatus.INITIALIZING;
    
    @Basic
    private String comment;
    
    // Persisted through a custom Hibernate user type in a 5-character column. A null value makes
    // getLanguage fall back to the org. unit default.
    @Type(type = "si.quasara.blagajna.common.data.LanguageUserType")
    @Column(length = 5)
    private Language language;
    
    // Unlike the document sets, this set has no DELETE_ORPHAN. replacePayment is the only code
    // here that changes it, and it clears the removed payment's order link. Callers get an
    // unmodifiable view.
    @OneToMany(
        mappedBy = "order",
        cascade = CascadeType.ALL
    )
    private Set<Payment> payments = new HashSet<Payment>();
    
    // One-directional link: the order_id join column lives on the attachment rows, and
    // getAttachments returns the live set.
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @JoinColumn(name = "order_id")
    private Set<Attachment> attachments = new HashSet<Attachment>();
    
    @Basic(optional = true)
    @Temporal(TemporalType.TIMESTAMP)
    protected Date requestedDeliveryTimestamp;
    
    // groupOrder is the owning side of the group link that subOrders mirrors. Both sides are kept
    // in step through BiDirAssocUtils rather than by assigning fields directly.
    @ManyToOne(fetch = FetchType.LAZY)
    @Index(name = "orders_group_order_id_index")
    private Order groupOrder;
    
    @OneToMany(
        mappedBy = "groupOrder",
        fetch = FetchType.LAZY
    )
    protected Set<Order> subOrders = new HashSet<Order>();
    
    // Both totals are snapshots written only by recalculateTotals. They share the single currency
    // column, and netTotal maps it read-only, so the stored currency comes from grossTotal alone.
    @Embedded
    @AttributeOverrides({
        @AttributeOverride(name = "amount", column = @Column(name = "gross_total_amount", scale = 8, precision = 19, nullable = false)),
        @AttributeOverride(name = "currency", column = @Column(name = "currency", length = 3, nullable = false))
    })
    private Money grossTotal;
    
    @Embedded
    @AttributeOverrides({
        @AttributeOverride(name = "amount", column = @Column(name = "net_total_amount", scale = 8, precision = 19, nullable = false)),
        @AttributeOverride(name = "currency", column = @Column(name = "currency", length = 3, insertable = false, updatable = false, nullable = false))
    })
    private Money netTotal;

    // Transient and never persisted. Amending setters copy it into the events they record, and
    // save resets it to "" after each successful persist.
    private transient String amendReason = "";
    
    @ManyToOne
    @Index(name = "orders_replaced_by_order_id_index")
    private Order replacedByOrder;
    
    @Basic
    private String vecerMemberCode;
    
    @Basic
    private String myWorldCardNumber;
    
    @Basic
    private boolean myWorldDataSent;
    
    @Basic
    private boolean foreignGuests;
    
    // No-argument constructor that JPA needs to create instances when loading. Unlike the public
    // constructor, it sets no sales channel or terms.
    protected Order() {
    }
    
    // The status is still INITIALIZING here, so both setters pass checkIfEditable and record no
    // amend events. Null terms throw a NullPointerException.
    public Order(SalesChannel salesChannel, String termsAndConditions) {
        setSalesChannel(salesChannel);
        setTermsAndConditions(termsAndConditions);
    }
    
    // Rebuilds the wrapper when it is missing or wraps an outdated set instance, so callers always
    // work on the live orderEvents collection.
    public Set<OrderEvent> getEvents() {
        if (extOrderEvents == null || !extOrderEvents.wrapsCollection(this.orderEvents))
            extOrderEvents = new OrderEventsSet(this, this.orderEvents);
        
        return extOrderEvents;
    }
    
    // Returns the first CancelEvent in the events' natural order, or null when the order has never
    // been cancelled or restore has removed the event.
    public CancelEvent getCancelEvent() {
        for (OrderEvent event : getEvents()) {
            if (event instanceof CancelEvent) {
                return (CancelEvent) event;
            }
        }
        return null;
    }
    
    public OrderStatus getStatus() {
        return status;
    }

    public PartySummary getVendor() {
        return vendor;
    }

    // The identity short-circuit skips both the amendment and the Party lookup. The event is
    // recorded before the fields change so it captures the old summary. A different summary on a
    // CLOSED or CANCELLED order throws NotEditableException.
    public void setVendor(PartySummary vendor) {
        if (getVendor() == vendor) {
            return;
        }
        amendPartySummary(getVendor(), vendor, PartySummaryRoleInOrder.VENDOR);
        this.vendor = vendor;
        this.vendorParty = getParty(vendor);
    }

    public PartySummary getSalesAgent() {
        return salesAgent;
    }

    // There is no identity check, but amendPartySummary records nothing when
    // ObjectUtils.isDifferent reports the values equal. salesAgentParty is always re-resolved from
    // the new summary.
    public void setSalesAgent(PartySummary salesAgent) {
        amendPartySummary(getSalesAgent(), salesAgent, PartySummaryRoleInOrder.SALES_AGENT);
        this.salesAgent = salesAgent;
        this.salesAgentParty = getParty(salesAgent);
    }

    public PartySummary getPaymentReceiver() {
        return paymentReceiver;
    }

    public void setPaymentReceiver(PartySummary paymentReceiver) {
        amendPartySummary(getPaymentReceiver(), paymentReceiver, PartySummaryRoleInOrder.PAYMENT_RECEIVER);
        this.paymentReceiver = paymentReceiver;
        this.paymentReceiverParty = getParty(paymentReceiver);
    }

    public PartySummary getOrderInitiator() {
        return orderInitiator;
    }

    public void setOrderInitiator(PartySummary orderInitiator) {
        amendPartySummary(getOrderInitiator(), orderInitiator, PartySummaryRoleInOrder.ORDER_INITIATOR);
        this.orderInitiator = orderInitiator;
        this.orderInitiatorParty = getParty(orderInitiator);
    }

    public PartySummary getDeliveryReceiver() {
        return getDeliveryReceiver(false);
    }
    
    // Example: with deliveryReceiver null, passing true returns getPurchaser(), while passing
    // false (as the no-argument overload does) returns null. A non-null deliveryReceiver is
    // returned either way.
    public PartySummary getDeliveryReceiver(boolean returnPurchaserIfDeliveryReceiverIsNotDefined) {
        return deliveryReceiver == null && returnPurchaserIfDeliveryReceiverIsNotDefined ? getPurchaser() : deliveryReceiver;
    }

    public void setDeliveryReceiver(PartySummary deliveryReceiver) {
        if (getDeliveryReceiver() == deliveryReceiver) {
            return;
        }
        // The delivery receiver is recorded under the ORDER_RECEIVER role.
        amendPartySummary(getDeliveryReceiver(), deliveryReceiver, PartySummaryRoleInOrder.ORDER_RECEIVER);
        this.deliveryReceiver = deliveryReceiver;
        this.deliveryReceiverParty = getParty(deliveryReceiver);
    }

    public PartySummary getPurchaser() {
        return purchaser;
    }

    public void setPurchaser(PartySummary purchaser) {
        if (getPurchaser() == purchaser) {
            return;
        }
        amendPartySummary(getPurchaser(), purchaser, PartySummaryRoleInOrder.PURCHASER);
        this.purchaser = purchaser;
        this.purchaserParty = getParty(purchaser);
    }
    
    // Maps a null summary to a null Party, so clearing a role also clears its Party field.
    private static Party getParty(PartySummary partySummary) {
        return partySummary == null ? null : partySummary.getParty();
    }

    public Party getVendorParty() {
        return vendorParty;
    }

    public Party getSalesAgentParty() {
        return salesAgentParty;
    }

    public Party getPaymentReceiverParty() {
        return paymentReceiverParty;
    }

    public Party getOrderInitiatorParty() {
        return orderInitiatorParty;
    }

    public Party getPurchaserParty() {
        return purchaserParty;
    }

    public Party getDeliveryReceiverParty() {
        return deliveryReceiverParty;
    }
    
    // Same lazy-rebuild pattern as getEvents: the wrapper is recreated whenever the orderLines
    // field now points to a different list.
    public OrderLineList getOrderLines() {
        if (extOrderLines == null || !extOrderLines.wrapsCollection(this.orderLines))
            extOrderLines = new OrderLineList(this, this.orderLines);
        
        return extOrderLines;
    }
    /**
     * <p>Returns a list of OrderLines from all SubOrders sorted according to their document event timestamp (defined in subOrderComparator).</p>
     */
    public List<OrderLine> getSubOrderOrderLines() {
        // Lines are added sub-order by sub-order in comparator order, and each sub-order keeps its
        // own line order. The result is an unmodifiable copy, so later changes to the sub-orders
        // do not show in it.
        List<OrderLine> list = new ArrayList<OrderLine>();
        for (Order subOrder : getSortedSubOrders()) {
            list.addAll(subOrder.getOrderLines());
        }
        return Collections.unmodifiableList(list);
    }
    /**
     * <p>Returns SubOrders sorted according to their document event timestamp (defined in subOrderComparator).</p>
     */
    public SortedSet<Order> getSortedSubOrders() {
        // A new TreeSet is built on every call, so no ordering is cached. Because TreeSet drops
        // elements that compare as 0, the comparator must tell distinct sub-orders apart;
        // SubOrderComparator does this through ids.
        SortedSet<Order> subOrders = new TreeSet<Order>(getSubOrderComparator());
        subOrders.addAll(getSubOrders());
        return subOrders;
    }
    
    // Each subclass chooses how its sub-orders are ordered, typically a SubOrderComparator bound
    // to one event class.
    protected abstract Comparator<? super Order> getSubOrderComparator();

    public Date getCreatedTimestamp() {
        return this.createdTimestamp;
    }
    
    public void setCreatedTimestamp(Date createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }
    
    // A history event is dropped only when all three conditions hold. Example: on a non-micropos
    // installation, an order with an invoice keeps every history event whatever the setting, while
    // an order without an invoice keeps them only when isRecordOrderHistory is on. Non-history
    // events are always added.
    private void addEvent(OrderEvent event) {
        if (event.isHistoryEvent()
                && (Mediator.getInstance().isMicropos() || !hasInvoice())
                && !GlobalSettings.getInstance().isRecordOrderHistory()) {
            return;
        }
        this.orderEvents.add(event);
    }
    
    public boolean hasInvoice() {
        return !getInvoices().isEmpty();
    }
    
    public boolean hasAdvancePaymentDocuments() {
        return !getAdvancePaymentDocuments().isEmpty();
    }
    
    // Nothing happens when the text is unchanged. When it differs, editability is checked and, on
    // an OPEN order, the event is built before super.setDescription, so getDescription() still
    // returns the old value as the event's previous description.
    @Override
    public void setDescription(String description) {
        if (StringUtils.stringsDiffer(getDescription(), description)) {
            checkIfEditable();
            
            if (getStatus() == OrderStatus.OPEN) {
                if (amendReason == null) {
                    throw new IllegalStateException("You must call setAmendReason() before calling setDescription()");
                }
                addEvent(new AmendDescriptionEvent(this, amendReason, description, getDescription()));
            }
            super.setDescription(description);
        }
    }

    public String getSalesChannelName() {
        return getSalesChannel() == null ? null : getSalesChannel().getName();
    }
    
    public OrderVariant getVariant() {
        return variant;
    }

    public void setVariant(OrderVariant variant) {
        this.variant = variant;
    }

    public SalesChannel getSalesChannel() {
        return salesChannel;
    }

    // Alias for the sales channel field. setSalesCode writes the field directly, skipping
    // checkIfEditable and the amend event that setSalesChannel applies.
    public SalesChannel getSalesCode() {
        return salesChannel;
    }
    
    public void setSalesCode(SalesChannel salesCode) {
        this.salesChannel = salesCode;
    }

    // checkIfEditable runs before the equality check, so even passing the current channel throws
    // on a CLOSED or CANCELLED order. This differs from setDescription and setComment, which check
    // only when the value changes.
    public void setSalesChannel(SalesChannel salesChannel) {
        checkIfEditable();
        
        if (ObjectUtils.equalOrBothNull(getSalesChannel(), salesChannel)) {
            return;
        }
        if (getStatus() == OrderStatus.OPEN) {
            if (amendReason == null) {
                throw new IllegalStateException("You must call setAmendReason() before calling setSalesChannel()");
            }
            addEvent(new AmendSalesChannelEvent(this, amendReason, salesChannel, this.salesChannel));
        }
        this.salesChannel = salesChannel;
    }

    public String getTermsAndConditions() {
        return termsAndConditions;
    }

    // Order of checks: null throws NullPointerException, then editability, then an amend event
    // only when the text differs on an OPEN order. The field is assigned even when the value is
    // unchanged.
    public void setTermsAndConditions(String termsAndConditions) {
        if (termsAndConditions == null) {
            throw new NullPointerException("TermsAndConditions should not be null!");
        }
        checkIfEditable();
        
        if (StringUtils.stringsDiffer(getTermsAndConditions(), termsAndConditions)) {
            if (getStatus() == OrderStatus.OPEN) {
                if (amendReason == null) {
                    throw new IllegalStateException("You must call setAmendReason() before calling setTermsAndConditions()");
                }
                addEvent(new AmendTermsAndConditionsEvent(this, amendReason, termsAndConditions, getTermsAndConditions()));
            }
        }
        this.termsAndConditions = termsAndConditions;
    }
    
    // Calling it on an OPEN order does nothing, and any other non-INITIALIZING status throws. The
    // subclass hook runs while the status is still INITIALIZING, so if the hook throws the order
    // stays INITIALIZING.
    public void open() {
        if (getStatus() == OrderStatus.OPEN) {
            return;
        }
        if (getStatus() != OrderStatus.INITIALIZING) {
            throw new IllegalStateException(
                    "Only orders in INITIALIZING state can be opened, but this order is " + getStatus());
        }
        performTransitionFromInitializingToOpen();
        this.status = OrderStatus.OPEN; // should be last statement!!!
    }
    
    // Hook for subclass work on first opening; it does nothing in this class.
    protected void performTransitionFromInitializingToOpen() {
    }
    
    // Only changes the status: no event is recorded and any CancelEvent stays in the history.
    // restore is the method that removes CancelEvents.
    public void reopen(String reason) {
        if (getStatus().equals(OrderStatus.CLOSED) || getStatus().equals(OrderStatus.CANCELLED)) {
            this.status = OrderStatus.OPEN;
        } else {
            throw new IllegalStateException("Only CLOSED and CANCELLED order can be reOPENed!");
        }
    }
    
    // Runs from any status with no state check. It clears the sub-orders first, then adds a
    // CancelEvent through the events wrapper, then sets CANCELLED.
    public void cancel(String reason) {
        getSubOrdersInternal().clear();
        getEvents().add(new CancelEvent(this, reason));
        this.status = OrderStatus.CANCELLED;
    }
    
    // Sets OPEN from whatever the current status is, then removes every CancelEvent through the
    // iterator so DELETE_ORPHAN deletes them.
    public void restore() {
        this.status = OrderStatus.OPEN;
        
        Iterator<OrderEvent> iterator = getEvents().iterator();
        
        while (iterator.hasNext()) {
            OrderEvent event = iterator.next();
            if (event instanceof CancelEvent) {
                iterator.remove();
            }
        }
    }

    // An already CLOSED order returns at once, and anything other than OPEN or INITIALIZING throws
    // IllegalStateException. checkIfCanBeClosed throws a UserException while canBeClosed is false.
    // The status is written last, so any failure leaves it unchanged.
    public void close() {
        if (getStatus() == OrderStatus.CLOSED) {
            return;
        }
        if (!hasClosableStatus()) {
            throw new IllegalStateException(
                    "Only OPEN or INITIALIZING orders can be closed, but this order is " + getStatus());
        }
        checkIfCanBeClosed();
        this.status = OrderStatus.CLOSED; // must be last statement!
    }
    /**
     *  Whether any order line of this order was created externally
     */
    public boolean hasExternallyCreatedLines() {
        // Reads the raw orderLines list rather than the wrapper returned by getOrderLines.
        for (OrderLine orderLine : orderLines) {
            if (orderLine.isExternal()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns the accommodation reservation id of the first externally created order line
     */
    public String getAccommodationReservationId() {
        // Returns null when no line is external, or when the first external line carries no
        // reservation id.
        for (OrderLine orderLine : orderLines) {
            if (orderLine.isExternal()) {
                return orderLine.getAccommodationReservationId();
            }
        }
        return null;
    }
    
    public boolean hasClosableStatus() {
        return getStatus() == OrderStatus.OPEN || getStatus() == OrderStatus.INITIALIZING;
    }
    
    /**
     * This method is very similar to close() but it does nothing 
     * if order is already closed or if it can not be closed!
     */
    public void closeIfPossible() {
        // It checks only canBeClosed. If canBeClosed returns true for a CANCELLED order, close
        // still throws IllegalStateException because that status cannot be closed.
        if (canBeClosed()) {
            close();
        }
    }
    
    public String getAmendReason() {
        return amendReason;
    }
    
    // Rejects null. The reason then applies to every amend event recorded until the next save
    // resets it to "".
    public void setAmendReason(String amendReason) {
        if (amendReason == null) {
            throw new IllegalArgumentException("amendReason should not be null!");
        }
        this.amendReason = amendReason;
    }
    
    // Package-level hook for line changes. It records an event only while the order is OPEN and,
    // unlike the setters, does not call checkIfEditable itself.
    void amendOrderLine(OrderLine oldOrderLine, OrderLine newOrderLine) {
        if (getStatus() == OrderStatus.OPEN) {
            if (amendReason == null) {
                throw new IllegalStateException("You must call setAmendReason() before calling amendOrderLine()");
            }
            addEvent(new AmendOrderLineEvent(this, amendReason, oldOrderLine, newOrderLine));
        }
    }
    // The event is recorded only for OPEN orders, but recalculateDiscount runs in every status so
    // the discount follows the changed line.
    void amendDiscountLine(DiscountLine oldDiscountLine, DiscountLine newDiscountLine) {
        if (getStatus() == OrderStatus.OPEN) {
            if (amendReason == null) {
                throw new IllegalStateException("You must call setAmendReason() before calling amendOrderLine()");
            }
            addEvent(new AmendDiscountLineEvent(this, amendReason, oldDiscountLine, newDiscountLine));
        }
        recalculateDiscount();
    }

    // Shared by all role setters. Editability is checked only when the summaries differ, so
    // setting an unchanged role on a CLOSED order does not throw. The event records old value, new
    // value and role.
    private void amendPartySummary(PartySummary originalPartySummary, PartySummary newPartySummary, PartySummaryRoleInOrder role) {
        if (ObjectUtils.isDifferent(originalPartySummary, newPartySummary)) {
            checkIfEditable();
            if (getStatus() == OrderStatus.OPEN) {
                if (amendReason == null) {
                    throw new IllegalStateException("You must call setAmendReason() before calling amendPartySummary()");
                }
                addEvent(new AmendPartySummaryEvent(this, amendReason, originalPartySummary, newPartySummary, role));
            }
        }
    }

    public String getComment() {
        return comment;
    }

    // The event takes the new comment first and the current comment second; it is built before the
    // field changes, so getComment() still returns the old text.
    public void setComment(String comment) {
        if (StringUtils.stringsDiffer(getComment(), comment)) {
            checkIfEditable();
            
            if (getStatus() == OrderStatus.OPEN) {
                if (amendReason == null) {
                    throw new IllegalStateException("You must call setAmendReason() before calling setComment()");
                }
                addEvent(new AmendCommentEvent(this, amendReason, comment, getComment()));
            }
            this.comment = comment;
        }
    }
    
    // The checkIfCanAlter flag is not read; the call delegates straight to save(Session).
    public void save(Session session, boolean checkIfCanAlter) {
        save(session);
    }
    
    // Order matters: closing first settles the status, totals are then recalculated so the
    // persisted gross and net match the current lines and sub-orders, and the amend reason is
    // reset only after super.save succeeds. The broadcast comes last, once persisting has assigned
    // the id it sends.
    @Override
    public void save(Session session) {
        closeAutomatically();
        recalculateTotals();
        super.save(session);
        amendReason = "";

        BroadcastingSystem.getInstance().sendEvent(session, BroadcastEventType.ORDER_CHANGED, getId());
    }

    // Packs the order id, the amount in order currency, the payment method details, the vendor VAT
    // number and the workstation UUID, then broadcasts them under the modification's type. A
    // missing vendor or workstation becomes null. Any exception is printed and swallowed, so a
    // failed broadcast does not stop the caller.
    private void handlePaymentModificationEvent(Session session, PaymentModification paymentModification) {
        try {
            Payment payment = paymentModification.getPayment();
            PaymentMethod paymentMethod = payment.getPaymentMethod();
            PaymentModificationData data = new PaymentModificationData(
                    getId(),
                    payment.getMoneyPaidInOrderCurrency(),
                    paymentMethod.getName(),
                    paymentMethod.getCode(),
                    paymentMethod.getType(),
                    (getVendor() != null) ? getVendor().getVatNumber() : null,
                    (getWorkstation() != null) ? getWorkstation().getQuasaraUuid() : null
            );
            BroadcastingSystem.getInstance().sendEvent(session, paymentModification.getType(), data);
        } catch (Exception ex) {
            System.out.println("Exception while sending broadcast event for payment modification: " + ex.getMessage());
        }
    }
    
    // Defaults to running the invoice and advance-payment verification.
    @Override
    public void delete(final Session session) {
        delete(session, true);
    }
    
    /**
     * @param doZdavp2fVerification - when true, deletion of a sales order is refused if it already has
     *          an invoice or an advance payment document
     */
    public void delete(Session session, final boolean doZdavp2fVerification) {
        delete(session, new OrderDeletionCallback() {
            @Override
            public void verifyDeletion(Order order) {
                // Only SalesOrder instances are checked. Other subclasses are deleted even when
                // they have invoices or advance payment documents.
                if (doZdavp2fVerification && Order.this instanceof SalesOrder) {
                    if (Order.this.hasInvoice()) {
                        throw new UserException(I18n.i18n("SalesOrder.VoidNotPossibleDueToIssuedInvoice", "Void not possible because invoice is issued on this order."));
                    }
                    if (Order.this.hasAdvancePaymentDocuments()) {
                        throw new UserException(I18n.i18n("SalesOrder.VoidNotPossibleDueToIssuedAdvancePaymentDocument", "Void not possible because advance payment document is issued on this order."));
                    }
                }
            }
        });
    }
    
    // The callback runs before super.delete, so an exception from verifyDeletion stops the
    // deletion before anything is removed.
    public void delete(final Session session, OrderDeletionCallback callback) {
        callback.verifyDeletion(this);
        super.delete(session);
    }

    // Throws for every status other than INITIALIZING and OPEN. The message is localized and
    // includes the status's localized name.
    @Override
    public void checkIfEditable() {
        if (getStatus() != OrderStatus.INITIALIZING && getStatus() != OrderStatus.OPEN) {
            throw new NotEditableException(
                    I18n.i18n("PurchaseOrderForm.NotEditableBusinessException",
                              "This order's status is '{0}' and you are not allowed to change it.",
                              getStatus().toLocalizedString()));
        }
    }
    
    public abstract BigDecimal getPaidTotalAmount();

    public abstract Money getPaidTotal();

    public abstract Collection<TaxLine> getTaxLines();

    public abstract DocumentNumber getNumber();

    public abstract DocumentType getDocumentType();
    
    public abstract boolean isGroupOrder();
    
    public abstract Discount getDiscount();

    public abstract List<DiscountLine> getDiscountLines();
    
    // Defaults to the full discount, order-line discounts included.
    public Money getDiscountValue() {
        return getDiscountValue(true);
    }
    
    /**
     * Discount value of a whole order
     * @param includeOrderLineDiscountValues if specified as false only the discount value calculated on the whole order is used
     * @return discount value
     */
    public Money getDiscountValue(boolean includeOrderLineDiscountValues) {
        // Example: undiscounted gross 100, gross with only line discounts 90, stored gross 85.
        // Passing true gives 100 - 85 = 15, and passing false gives 90 - 85 = 5. The stored gross
        // is only as current as the last recalculateTotals or save.
        if (includeOrderLineDiscountValues) {
            return getGrossTotalWithoutDiscounts().subtract(getGrossTotalWithBothDiscounts());
        } else {
            return getGrossTotalWithOnlyOrderLineDiscount().subtract(getGrossTotalWithBothDiscounts());
        }
    }
    
    public Money getNetDiscountValue() {
        // Uses this order's own lines only, so sub-order lines do not count. The difference is net
        // without the order discount minus net with it.
        Money netTotalWithDiscount = OrderLine.calculateNetTotal(orderLines, true);
        Money netTotalWithoutDiscount = OrderLine.calculateNetTotal(orderLines, false);
        return netTotalWithoutDiscount.subtract(netTotalWithDiscount);
    }
    
    public Language getLanguage() {
        // When the language is not set, fall back to the default language of the org. unit settings
        return language == null ? getDefaultLanguage() : language;
    }
    // Throws a UserException asking the user to configure the org. unit when it has no default
    // language; getLanguage hits this only when no language is set on the order.
    private Language getDefaultLanguage() {
        Language defaultLanguage = OrganizationUnitSettings.getInstance().getDefaultLanguage();
        if (defaultLanguage == null) {
            throw new UserException(I18n.i18n("Order.NoDefaultLanguageOnOrgUnit", "Please set default language for this org. unit (Setting->Sale)."));
        }
        return defaultLanguage;
    }
    public void setLanguage(Language language) {
        this.language = language;
    }
    
    public abstract void recalculateDiscount();
    
    // Read-only view; adding or removing payments has to go through addPayment, removePayment or
    // replacePayment.
    public Set<Payment> getPayments() {
        return Collections.unmodifiableSet(payments);
    }
    
    public void addPayment(Payment payment, Session session) {
        addPayment(payment, session, true);
    }
    
    // Adding is the same as replacing null with the new payment.
    public void addPayment(Payment payment, Session session, boolean addAmendEvent) {
        replacePayment(null, payment, session, addAmendEvent);
    }
    
    public void addPayment(Payment payment, Session session, boolean addAmendEvent, final User user) {
        replacePayment(null, payment, session, addAmendEvent, user);
    }
    
    // Pending payments are refused with an AssertionError before anything changes.
    public void removePayment(Payment payment, Session session) {
        if (payment.isPending()) {
            throw new AssertionError("Can not remove pending payments");
        }
        replacePayment(payment, null, session);
    }
    
    public void replacePayment(Payment originalPayment, Payment newPayment, Session session) {
        replacePayment(originalPayment, newPayment, session, true);
    }
     
    // Records the event with no user: NullUser makes replacePayment leave the event's user unset.
    private void replacePayment(Payment originalPayment, Payment newPayment, Session session, boolean addAmendEvent) {
        replacePayment(originalPayment, newPayment, session, addAmendEvent, NullUser.getInstance());
    }
    
    // Used for adding (original null), removing (new null) and swapping. A CLOSED order is
    // reopened first so the change is allowed, and it is closed again at the end if canBeClosed
    // permits.
    public void replacePayment(Payment originalPayment, Payment newPayment, Session session, boolean addAmendEvent, User user) {
        boolean orderWasReopened = false;
        if (getStatus() == OrderStatus.CLOSED) {
            reopen("Replace payment");
            orderWasReopened = true;
        }
        if (originalPayment == newPayment) {
            throw new IllegalArgumentException("Original and new payment should not be the same object (or both null)!");
        }
        
        // The event is recorded when a persistent payment is replaced or removed, or when a new
        // payment is added with addAmendEvent true. Example: an add with addAmendEvent false
        // records nothing, and removing a payment that was never persisted records nothing either.
        if ((originalPayment != null || addAmendEvent) && (originalPayment == null || HibernateUtils.isPersistent(originalPayment))) {
            AmendPaymentEvent amendPaymentEvent = new AmendPaymentEvent(this, originalPayment, newPayment);
            // Only a real user is stamped on the event; a null user or NullUser leaves it unset.
            if (user != null && !user.isNull()) {
                amendPaymentEvent.setUser(user);
            }
            getEvents().add(amendPaymentEvent);
        }
        if (originalPayment != null) {
            // Only the first bank statement mapping is handled. The mapping moves to the new
            // payment only when the amounts in order currency are equal, for example 50 replaced
            // by 50. A removal, or 50 replaced by 40, detaches the mapping from both the payment
            // and its statement line. Either path then clears the original's mappings.
            if (!originalPayment.getBankStatementLineMappings().isEmpty()) {
                if (session == null) {
                    throw new IllegalArgumentException("Session cannot be null when replacing a payment linked to a bank statement!");
                }
                BankStatementLineMapping mapping = originalPayment.getBankStatementLineMappings().iterator().next();
                if (newPayment == null || !originalPayment.getMoneyPaidInOrderCurrency().equalTo(newPayment.getMoneyPaidInOrderCurrency())) {
                    mapping.setPayment(null);
                    mapping.getBankStatementLine().getBankStatementLineMappings().remove(mapping);
                } else {
                    newPayment.getBankStatementLineMappings().add(mapping);
                    mapping.setPayment(newPayment);
                    mapping.save(session);
                }
                originalPayment.getBankStatementLineMappings().clear();
            }
            // The payment is dropped from the set, the Mediator is notified, and the
            // back-reference is cleared last. Since this set has no orphan deletion, the removed
            // payment row is not deleted here.
            payments.remove(originalPayment);
            Mediator.getInstance().onPaymentRemoved(originalPayment);
            originalPayment.setOrder(null);
        }
        
        if (newPayment != null) {
            // An explicit invoice on the payment is kept. Otherwise getValidInvoice is used, and
            // in this class it returns null, so the invoice stays unset unless a subclass supplies
            // one.
            if (newPayment.getInvoice() == null) {
                Invoice invoice = getValidInvoice();
                if (invoice != null) {
                    newPayment.setInvoice(invoice);
                }
            }
            payments.add(newPayment);
            newPayment.setOrder(this);
            Mediator.getInstance().onPaymentAdded(newPayment);
        }
        
        // Only an order that this call reopened is closed again. An order that stays unpayable
        // remains OPEN.
        if (orderWasReopened) {
            closeIfPossible();
        }
    }
    
    // Recomputed from the lines each time, with no discount applied to this order's own lines.
    public Money getGrossTotalWithoutDiscounts() {
        return calculateGrossTotal(false, false);
    }
    
    // Unlike the two neighbours, this reads the snapshot from recalculateTotals and returns
    // Money.ZERO before any snapshot exists.
    public Money getGrossTotalWithBothDiscounts() {
        // Uses the stored gross total instead of recalculating it.
        return getGrossTotal() == null ? Money.ZERO : getGrossTotal();
    }
    
    public Money getGrossTotalWithOnlyOrderLineDiscount() {
        // Calculated from the order lines, not taken from the stored gross total.
        return calculateGrossTotal(true, false);
    }
    
    private Money calculateGrossTotal(boolean applyOrderLineDiscount, boolean applyOrderDiscount) {
        // The assertion accepts every flag combination except order discount without order-line
        // discount, matching the Hql rule that the order discount applies on top of line
        // discounts.
        assert applyOrderLineDiscount || !applyOrderDiscount : "Če upoštevaš order discount, moraš obvezno upoštevati tudi orderline discount!";
        Sum<Money> total = new Sum<Money>();
        // Sub-order totals are always added with their line discounts applied, even when
        // applyOrderLineDiscount is false. So on a group order, getGrossTotalWithoutDiscounts
        // leaves only this order's own lines undiscounted.
        total.add(OrderLine.calculateGrossTotal(getOrderLines(), applyOrderLineDiscount, applyOrderDiscount));
        if (hasSubOrders()) {
            addSubOrdersToGrossTotal(applyOrderDiscount, total);
        }
        // When Sum holds no value, a zero Money from the single-argument constructor is returned
        // instead of null.
        if (total.getValue() == null) {
            return new Money(BigDecimal.ZERO);
        } else {
            return total.getValue();
        }
    }
    
    // Same shape as calculateGrossTotal: own lines, then sub-orders recursively, with zero when
    // nothing was summed.
    private Money calculateNetTotal(boolean applyOrderDiscount) {
        Sum<Money> total = new Sum<Money>();
        total.add(OrderLine.calculateNetTotal(getOrderLines(), applyOrderDiscount));
        if (hasSubOrders()) {
            addSubOrdersToNetTotal(applyOrderDiscount, total);
        }
        if (total.getValue() == null) {
            return new Money(BigDecimal.ZERO);
        } else {
            return total.getValue();
        }
    }

    // Each sub-order computes its own total, which includes its own sub-orders, so nested groups
    // are summed recursively.
    private void addSubOrdersToGrossTotal(boolean applyOrderDiscount, Sum<Money> total) {
        for (Order subOrder : getSubOrders()) {
            total.add(subOrder.calculateGrossTotal(true, applyOrderDiscount));
        }
    }
    
    private void addSubOrdersToNetTotal(boolean applyOrderDiscount, Sum<Money> total) {
        for (Order subOrder : getSubOrders()) {
            total.add(subOrder.calculateNetTotal(applyOrderDiscount));
        }
    }
    
    public abstract Money getAmountDue();
    
    public abstract Currency getCurrency();
    
    public String getCustomerPurchaseOrderReference() {
        throw new UnsupportedOperationException("getCustomerPurchaseOrderReference() can only be called on SalesOrder");
    }
    
    public void setCustomerPurchaseOrderReference(String text) {
        throw new UnsupportedOperationException("setCustomerPurchaseOrderReference() can only be called on SalesOrder");
    }
    
    public void prepare(Date timestamp, Session session) {
        throw new UnsupportedOperationException();
    }
    
    // Stamps the preparation with the current time. In this class the two-argument overload throws
    // UnsupportedOperationException.
    public void prepare(Session session) {
        prepare(new Date(), session);
    }
    
    public Set<ServicePoint> getServicePoints() {
        return new HashSet<ServicePoint>();
    }
    
    // Requires a vendor whose PartySummary has a Party; a null vendor throws NullPointerException.
    // setGroupOrderInternal depends on this for both orders.
    public boolean isVendorVatLiable() {
        return getVendor().getParty().isVatLiable();
    }
    
    public boolean isPurchaserVatLiable() {
        return getPurchaser().getParty().isVatLiable();
    }
    
    public String getSalesAgentPublicName() {
        return getSalesAgent() == null ? null : getSalesAgent().getName();
    }
    
    public SalesOrderType getSalesOrderType() {
        return null;
    }
    
    public PurchaseOrderType getPurchaseOrderType() {
        return null;
    }
    
    public Workstation getWorkstation() {
        return null;
    }
    
    public Money getTotalOrderLinesDiscountGrossAmount() {
        return null;
    }
    
    public Money getTotalOrderLinesDiscountNetAmount() {
        return null;
    }
    
    public Date getDateReceived() {
        return null;
    }

    // Lets callers open idempotently: other statuses are left untouched instead of making open
    // throw.
    public void openIfInitializing() {
        if (getStatus() == OrderStatus.INITIALIZING) {
            open();
        }
    }

    public void resetProcessedFlag() {
        throw new UnsupportedOperationException("you should not call resetProcessedFlag() on PurchaseOrders");
    }
    
    public void redispatch(boolean addNewLinesToDispatchDocument) {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Amount paid is ZERO if no amount paid is calculated from the payments
     */
    public Money getAmountPaid() {
        // The zero fallback carries the order's currency, so callers can compare it with
        // getAmountDue.
        Money amountPaid = Payment.getAmountPaid(getPayments());
        return amountPaid == null ? new Money(BigDecimal.ZERO, getCurrency()) : amountPaid;
    }
    
    public abstract OrganizationUnitSettings getOrgUnitSettings(boolean useCache);
    
    // Prints this order's own lines only; sub-order lines are not included.
    public List<DocumentPrintLine> getDocumentPrintLines(boolean mergeSimilarLines) {
        return getDocumentPrintLines(getOrderLines(), mergeSimilarLines);
    }
    
    /**
     * When mergeSimilarLines is set, order lines with the same basic data are merged into one print line.
     */
    public static List<DocumentPrintLine> getDocumentPrintLines(List<OrderLine> orderLines, boolean mergeSimilarLines) {
        // Lines hidden on the receipt or with zero quantity are skipped. With merging on, lines
        // with equal DocumentLineBasicData share one print line kept at the first occurrence's
        // position. Example: lines A, B, A give [A, B], with the second A passed to the first
        // print line's add. Without merging the same input gives three print lines.
        Map<DocumentLineBasicData, DocumentPrintLine> map = new HashMap<DocumentLineBasicData, DocumentPrintLine>();
        List<DocumentPrintLine> documentPrintLines = new ArrayList<DocumentPrintLine>();
        for (OrderLine orderLine : orderLines) {
            if (orderLine.isVisibleOnReceipt() && !orderLine.getQuantity().isZero()) {
                if (mergeSimilarLines) {
                    DocumentLineBasicData key = new DocumentLineBasicData(orderLine);
                    DocumentPrintLine documentPrintLine = map.get(key);
                    if (documentPrintLine == null) {
                        documentPrintLine = new DocumentPrintLine(orderLine);
                        map.put(key, documentPrintLine);
                        documentPrintLines.add(documentPrintLine);
                    } else {
                        documentPrintLine.add(orderLine);
                    }
                } else {
                    documentPrintLines.add(new DocumentPrintLine(orderLine));
                }
            }
        }
        return documentPrintLines;
    }
    
    public Set<ReceiptDocument> getReceiptDocuments() {
        return receiptDocuments;
    }
    
    public Set<ReceivedInvoice> getReceivedInvoices() {
        return receivedInvoices;
    }
    
    public Invoice getValidInvoice() {
        return null;
    }
    
    public Card getCard() {
        return null;
    }
    
    public void setCard(Card card) {
        throw new UnsupportedOperationException();
    }
    
    public Set<CardEvent> getCardEvents() {
        // Collections.EMPTY_SET is raw and immutable, so adding to the result throws
        // UnsupportedOperationException.
        return Collections.EMPTY_SET;
    }
    
    public void updateInvoice() {
    }
    
    public void updateInvoicePayments() {
    }
    
    public SalesOrderTurnoverType getTurnoverType() {
        return null;
    }
    
    public PurchaseOrderTurnoverType getPurchaseOrderTurnoverType() {
        return null;
    }
    
    @Override
    public Set<Attachment> getAttachments() {
        return attachments;
    }
    
    // Reopens a CLOSED order and makes sure an OPEN one has a reason. Amending setters called
    // afterwards therefore pass the editability check and can record events.
    public void prepareForAmending() {
        if (getStatus() == OrderStatus.CLOSED) {
            reopen("");
        }
        if (getStatus() == OrderStatus.OPEN && getAmendReason() == null) {
            setAmendReason("");
        }
    }
    
    @Deprecated
    public Inventory getInventory() {
        // Returns the inventory shared by every line. Example: lines in inventories X, X give X,
        // while X, Y give null. No lines also gives null, as does a first line with a null
        // inventory followed by a non-null one.
        Inventory inventory = null;
        for (OrderLine orderLine : getOrderLines()) {
            if (inventory == null) {
                inventory = orderLine.getInventory();
            } else if (ObjectUtils.isDifferent(inventory, orderLine.getInventory())) {
                return null;
            }
        }
        return inventory;
    }
    
    public Collection<PreparationEvent> getPendingPreparationEvents() {
        throw new UnsupportedOperationException();
    }
    
    public void clearPendingPreparationEvents() {
        throw new UnsupportedOperationException();
    }
    
    public abstract Party getBookKeepingOrganizationUnit();

    public abstract Party getBookKeepingParty();
    
    public boolean isDispatchFromConsigneesInventory() {
        return false;
    }
    
    // Only the first close happens automatically. Once any CloseEvent is in the history, a
    // reopened order stays OPEN on save until it is closed explicitly.
    protected void closeAutomatically() {
        if (getStatus() == OrderStatus.OPEN || getStatus() == OrderStatus.INITIALIZING) {
            boolean wasNeverClosedBefore = CollectionUtils.findElement(getEvents(), CloseEvent.class) == null;
            if (wasNeverClosedBefore && canBeClosed()) {
                close();
            }
        }
    }
    
    public void checkIfCanBeClosed() {
        if (!canBeClosed()) {
            throw new UserException(I18n.i18n("Order.OrderCannotBeClosed", "This order cannot be closed."));
        }
    }
    
    public abstract boolean canBeClosed();
    
    public abstract void setProcessed(boolean processed);
    
    @Deprecated
    public DispatchDocument getDispatchDocument() {
        return null;
    }
    
    public boolean isCancelled() {
        return getStatus() == OrderStatus.CANCELLED;
    }
    
    public boolean isOpen() {
        return getStatus() == OrderStatus.OPEN;
    }
    
    public boolean isInitializing() {
        return getStatus() == OrderStatus.INITIALIZING;
    }
    
    public boolean isClosed() {
        return getStatus() == OrderStatus.CLOSED;
    }

    // Delegates to the status's isFinal flag rather than listing statuses here.
    public boolean isCompleted() {
        return getStatus().isFinal();
    }

    public boolean isSalesOrder() {
        return false;
    }

    public Date getRequestedDeliveryTimestamp() {
        return requestedDeliveryTimestamp;
    }
    
    public void setRequestedDeliveryTimestamp(Date requestedDeliveryTimestamp) {
        this.requestedDeliveryTimestamp = requestedDeliveryTimestamp;
    }
    
    public SupplierPriceList getSupplierPriceList() {
        throw new UnsupportedOperationException("not supported");
    }
    
    public ReceivedInvoice getValidReceivedInvoice() {
        return null;
    }

    public ReceivedInvoice getValidLocalOrGroupReceivedInvoice() {
        return null;
    }

    public void addSubOrder(Order order) {
        // The sub-order is linked, then saved, then closed. close throws if the sub-order cannot
        // be closed, which leaves it linked and saved but still open.
        addSubOrderWithoutSavingAndClosing(order);
        order.save();
        order.close();
    }
    
    public void addSubOrderWithoutSavingAndClosing(Order order) {
        // An order already in a group is refused with both order numbers in the message. A CLOSED
        // order is reopened so its sales agent and group link can be changed.
        if (order.getGroupOrder() != null) {
            throw new UserException(I18n.i18n("Order.OrderIsAlreadyAPartOfGroupOrder", "Order {0} is already a suborder of order {1}.",
                    order.getNumber(), order.getGroupOrder().getNumber()));
        }
        if (order.getStatus() == OrderStatus.CLOSED) {
            order.reopen("Group Invoice");
        }
        addSubOrderInternal(order);
        order.changeSalesAgentToCurrentUser();
    }
    
    // Only group orders accept sub-orders. The order is added to the bidirectional set first and
    // setGroupOrder runs after.
    public void addSubOrderInternal(Order order) {
        if (!isGroupOrder()) {
            throw new IllegalStateException("Cannot add sub-order to order whose type is not set to GROUP.");
        }
        getSubOrdersInternal().add(order);
        order.setGroupOrder(this);
    }
    
    protected void changeSalesAgentToCurrentUser() {
    }
    
    // Each order is linked, saved and closed in turn, and the totals are recalculated once after
    // the loop, not per order.
    public void addSubOrders(Collection<? extends Order> orders) {
        for (Order salesOrder : orders) {
            addSubOrder(salesOrder);
        }
        recalculateTotals();
    }
    
    public void addSubOrdersWithoutSavingAndClosing(Collection<? extends Order> orders) {
        for (Order salesOrder : orders) {
            addSubOrderWithoutSavingAndClosing(salesOrder);
        }
            recalculateTotals();
    }
    
    // Links without reopening, saving, closing or touching the sales agent, and without the
    // already-grouped check.
    public void addSubOrdersInternal(Collection<? extends Order> orders) {
        for (Order salesOrder : orders) {
            addSubOrderInternal(salesOrder);
        }
        recalculateTotals();
    }
    
    // Read-only view of the same bidirectional set that getSubOrdersInternal exposes for changes.
    public Set<Order> getSubOrders() {
        return Collections.unmodifiableSet(getSubOrdersInternal());
    }
    
    public Set<Order> getSubOrdersInternal() {
        return getOneToManyBiDirAwareSet(subOrders, "subOrders", "groupOrder");
    }
    
    public Order getGroupOrder() {
        return groupOrder;
    }

    // Goes through BiDirAssocUtils with the property names of both sides, so the group's subOrders
    // set and this order's groupOrder are updated together.
    public void setGroupOrder(Order groupOrder) {
        BiDirAssocUtils.addOrRemoveOneToMany(groupOrder, this, "subOrders", "groupOrder");
    }

    protected void setGroupOrderInternal(Order groupOrder) {
        setGroupOrderInternal(groupOrder, null);
    }
    
    // The vendor VAT-liability check runs for every order joined to a group. Payments
    // are moved before the link is set. Passing null unlinks the order without moving any
    // payments.
    protected void setGroupOrderInternal(Order groupOrder, Session session) {
        if (groupOrder != null) {
            // Both orders need a vendor with a Party, because isVendorVatLiable dereferences it;
            // only the VAT-liability flags are compared, not the vendors themselves.
            if (isVendorVatLiable() != groupOrder.isVendorVatLiable()) {
                throw new BusinessException(
                        I18n.i18n("SalesOrder.GroupOrderWithDifferentVendor",
                                  "Vendor should be the same on all orders in the group!"),
                        SalesOrder.class, "subOrders"
                );
            }
            movePaymentsToGroupOrder(groupOrder, session);
        }
        this.groupOrder = groupOrder;
    }
    
    // Hook for subclasses; in this class it does nothing, so no payments move.
    protected void movePaymentsToGroupOrder(Order groupOrder, Session session) {
    }
    
    protected void removeOrderLinesFromGroupInvoice(Order groupOrder) {
    }

    public OrderEvent getPrintableEvent() {
        // When no OpenEvent exists, a transient OpenEvent dated at the creation timestamp is
        // returned; it is not added to the order's events.
        OpenEvent openEvent = CollectionUtils.findElement(getEvents(), OpenEvent.class);
        if (openEvent == null) {
            openEvent = new OpenEvent(this, "");
            openEvent.setTimestamp(getCreatedTimestamp());
        }
        return openEvent;
    }
    
    public OrderLineCopyList createOrderLineCopyList() {
        OrderLineCopyList orderLineCopies = new OrderLineCopyList();
        for (OrderLine orderLine : getOrderLines()) {
            // Each copy comes from OrderLine.createFrom, and the list keeps the original line
            // order.
            OrderLine orderLineCopy = OrderLine.createFrom(orderLine);
            orderLineCopies.add(orderLineCopy);
        }
        return orderLineCopies;
    }
    
    // Removes only the first CancelInvoiceEvent for this invoice. Its invoice link is cleared
    // before removal, and DELETE_ORPHAN then deletes the event.
    public void removeCancelInvoiceEvent(Invoice invoice) {
        Iterator<OrderEvent> iterator = getEvents().iterator();
        while (iterator.hasNext()) {
            OrderEvent event = iterator.next();
            if (event instanceof CancelInvoiceEvent) {
                CancelInvoiceEvent cancelInvoiceEvent = (CancelInvoiceEvent) event;
                if (invoice.equals(cancelInvoiceEvent.getInvoice())) {
                    cancelInvoiceEvent.setInvoice(null);
                    iterator.remove();
                    return;
                }
            }
        }
    }
    
    // Own lines come first; for group orders the sub-order lines follow in getSortedSubOrders
    // order. The list is an unmodifiable copy.
    public List<OrderLine> getAllOrderLines() {
        List<OrderLine> list = new ArrayList<OrderLine>();
        list.addAll(getOrderLines());
        if (isGroupOrder()) {
            list.addAll(getSubOrderOrderLines());
        }
        return Collections.unmodifiableList(list);
    }
    
    public Set<? extends DispatchEvent> getDispatchEvents() {
        return CollectionUtils.findAll(getEvents(), DispatchEvent.class);
    }
    
    public Set<AdvancePaymentDocument> getAdvancePaymentDocuments() {
        return Collections.unmodifiableSet(advancePaymentDocuments);
    }
    
    public boolean isDiscounted() {
        // BigDecimal.compareTo returns 1 only when the percentage is above zero, so a 0 percent
        // discount counts as not discounted.
        return getDiscount() != null && getDiscount().getPercentage().compareTo(BigDecimal.ZERO) == 1; 
    }

    public Date getLastPaymentDate() {
        // Returns null when there are no payments; otherwise the latest timestamp, seeded by
        // whichever payment the set yields first.
        Date lastPaymentDate = null;    
        Set<Payment> allPayments = getPayments();
        for(Payment payment : allPayments){
            if(lastPaymentDate == null){
                lastPaymentDate = payment.getTimestamp();
            }
            if(payment.getTimestamp().compareTo(lastPaymentDate) > 0){
                lastPaymentDate = payment.getTimestamp();
            }
        }
        return lastPaymentDate;
    }
    
    public void clearPendingLines() {
            throw new UnsupportedOperationException("clearPendingLines() can only be called on SalesOrder");
    }

    public void setNumberOfGuests(int numberOfGuests) {
        this.numberOfGuests = numberOfGuests;
    }

    public int getNumberOfGuests() {
        return this.numberOfGuests;
    }
    
    public void setForeignGuests(boolean foreignGuests) {
        this.foreignGuests = foreignGuests;
    }

    public boolean isForeignGuests() {
        return this.foreignGuests;
    }

    public void addQuotation(Quotation quotation) {
        // Quotations are not allowed on consignment and reverse orders
        if (getSalesOrderType() == SalesOrderType.CONSIGNMENT || getSalesOrderType() == SalesOrderType.REVERSE) {
            throw new IllegalStateException("Cannot add Quotation to order of type '" + getSalesOrderType() + "'");
        }
        this.quotations.add(quotation);
    }
    
    public Set<Document> getDocuments() {
        // Gathers all six document kinds into a new HashSet, which drops any document reachable
        // through more than one set.
        HashSet<Document> set = new HashSet<>();
        set.addAll(getInvoices());
        set.addAll(getDispatchDocuments());
        set.addAll(getQuotations());
        set.addAll(getAdvancePaymentDocuments());
        set.addAll(getReceivedInvoices());
        set.addAll(getReceiptDocuments());
        return set;
    }

    public Set<Quotation> getQuotations() {
        return quotations;
    }
    
    // Same type restriction as addQuotation; dispatch documents, received invoices and receipt
    // documents have no such check.
    public void addInvoice(Invoice invoice) {
        if (getSalesOrderType() == SalesOrderType.CONSIGNMENT || getSalesOrderType() == SalesOrderType.REVERSE) {
            throw new IllegalStateException("Cannot add Invoice to order of type '" + getSalesOrderType() + "'");
        }
        this.orderInvoices.add(invoice);
    }

    public Set<Invoice> getInvoices() {
        return orderInvoices;
    }

    public void addDispatchDocument(DispatchDocument dispatchDocument) {
        this.dispatchDocuments.add(dispatchDocument);
    }

    public Set<DispatchDocument> getDispatchDocuments() {
        return dispatchDocuments;
    }

    public void addReceivedInvoice(ReceivedInvoice invoice) {
        this.receivedInvoices.add(invoice);
    }

    public void addReceiptDocument(ReceiptDocument document) {
        this.receiptDocuments.add(document);
    }

    public void addAdvancePaymentDocument(AdvancePaymentDocument document) {
        if (getSalesOrderType() == SalesOrderType.CONSIGNMENT || getSalesOrderType() == SalesOrderType.REVERSE) {
            throw new IllegalStateException("Cannot add AdvancePaymentDocument to order of type '" + getSalesOrderType() + "'");
        }
        this.advancePaymentDocuments.add(document);
    }
    
    public void removeAdvancePaymentDocument(AdvancePaymentDocument document) {
        advancePaymentDocuments.remove(document);
    }
    
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
    
    public void changeServicePoints(ServicePoint servicePoint) {
        throw new UnsupportedOperationException("Not implemented on Order");
    }
    
    public void changeServicePoints(Collection<ServicePoint> servicePoints) {
        throw new UnsupportedOperationException("Not implemented on Order");
    }
    
    // Both discounts are applied here. getGrossTotalWithBothDiscounts and getDiscountValue read
    // these snapshots until the next recalculation.
    public void recalculateTotals() {
        this.grossTotal = calculateGrossTotal(true, true);
        this.netTotal = calculateNetTotal(true);
    }
    
    public boolean isAlreadyPrinted() {
        return alreadyPrinted;
    }

    // One-way flag: no method here sets it back to false.
    public void setAlreadyPrinted() {
        this.alreadyPrinted = true;
    }
    
    public Money getGrossTotal() {
        return grossTotal;
    }

    public Money getNetTotal() {
        return netTotal;
    }
    
    public DispatchDocument getFirstValidDispatchDocument() {
        return null;
    }
    
    public Set<DispatchDocument> getValidDispatchDocuments() {
        return Collections.emptySet();
    }

    public void setReplacedByOrder(Order replacedByOrder) {
        this.replacedByOrder = replacedByOrder;
    }

    public Order getReplacedByOrder() {
        return replacedByOrder;
    }
    
    public void removeSubOrders(Collection<Order> subOrders) {
        getSubOrdersInternal().removeAll(subOrders);
    }
    
    public boolean hasSubOrders() {
        return !getSubOrders().isEmpty();
    }
    
    public void clearSubOrders() {
        getSubOrdersInternal().clear();
    }
    
    public boolean isPaidInFull() {
        // Needs at least one payment, so an order with zero amount due and no payments is not paid
        // in full.
        return hasPayment() && getAmountDue().equals(getAmountPaid());
    }
    
    public boolean hasPayment() {
        return !getPayments().isEmpty();
    }
    
    public boolean isEditable() {
        return isOpen() || isInitializing();
    }
    
    public String getVecerMemberCode() {
        return vecerMemberCode;
    }
    
    public void setVecerMemberCode(String code) {
        this.vecerMemberCode = code;
    }
    
    public boolean isVecerMemberSet() {
        // Null, empty and whitespace-only codes all count as unset.
        return this.vecerMemberCode != null && !vecerMemberCode.trim().isEmpty();
    }
    
    public String getMyWorldCardNumber() {
        return myWorldCardNumber;
    }
    
    public void setMyWorldCardNumber(String myWorldCardNumber) {
        this.myWorldCardNumber = myWorldCardNumber;
    }
    
    public boolean isMyWorldDataSent() {
        return myWorldDataSent;
    }
    
    public void setMyWorldDataSent(boolean myWorldDataSent) {
        this.myWorldDataSent = myWorldDataSent;
    }

    /**
     * The card number and sent flag as one value; null when no card is set.
     */
    public OrderExtraData.MyWorldCardData getMyWorldCardData() {
        if (myWorldCardNumber == null) {
            return null;
        }
        OrderExtraData.MyWorldCardData cardData = new OrderExtraData.MyWorldCardData();
        cardData.setCardNumber(myWorldCardNumber);
        cardData.setSent(myWorldDataSent);
        return cardData;
    }

    public void setMyWorldCardData(OrderExtraData.MyWorldCardData cardData) {
        // Passing null clears both the card number and the sent flag.
        myWorldCardNumber = cardData == null ? null : cardData.getCardNumber();
        myWorldDataSent = cardData != null && cardData.isSent();
    }
    
    public void setSameNextPeriodicInvoice(boolean sameNextPeriodicInvoice) {
        // Stored in zzBool1; the getter reads null as false.
        zzBool1 = sameNextPeriodicInvoice;
    }
    public Boolean isSameNextPeriodicInvoice() {
        return zzBool1 != null && zzBool1;
    }
    
    // Stored in zzBool2; the getter reads null as false.
    public void setAccommodationReservationActivated(boolean accommodationReservationActivated) {
        zzBool2 = accommodationReservationActivated;
    }
    public Boolean isAccommodationReservationActivated() {
        return zzBool2 != null && zzBool2;
    }

    public Boolean hasAccommodationReservationUnit() {
        // Only the first service point from the set is checked. getServicePoints returns an empty
        // set in this class, so the base answer is false.
        return !getServicePoints().isEmpty() && getServicePoints().iterator().next().isReservationUnit();
    }
    
    public boolean hasTip() {
        for (Payment payment : getPayments()) {
            if (payment.isTip()) {
                return true;
            }
        }
        return false;
    }
    
    // Builds HQL text from alias names: o is the order alias and ol the order-line alias in the
    // caller's query. The strings are concatenated as given.
    public static class Hql {
        public static String orderDiscount(String o) {
            // Gives the factor applied to line amounts. Example: a discount of 10 gives (1 - 10 /
            // 100) = 0.9, and a null discount gives 1.
            return "(CASE WHEN " + o + ".discount IS NULL THEN 1 ELSE (1 - " + o + ".discount / 100) END)";
        }

        public static String grossTotalWithOnlyOrderLineDiscount(String o, String ol) {
            return grossTotal(o, ol, false);
        }
        
        public static String grossTotalWithBothDiscounts(String o, String ol) {
            return grossTotal(o, ol, true);
        }
        
        /**
         * Wraps the per-line gross expression from OrderLine.Hql in SUM, so the caller's query
         * must group on the order.
         */
        private static String grossTotal(String o, String ol, boolean applyOrderDiscount) {
            return "SUM(" + 
                OrderLine.Hql.grossTotal(o, ol, applyOrderDiscount) +
            ")";
        }
        
        public static String taxTotal(String o, String ol) {
            return taxTotal(o, ol, true);
        }

        public static String taxTotalWithOnlyOrderLineDiscount(String o, String ol) {
            return taxTotal(o, ol, false);
        }
        
        private static String taxTotal(String o, String ol, boolean applyOrderDiscount) {
            return "SUM(" + 
                orderLineTax(o, ol, applyOrderDiscount) +
            ")";
        }
        
        /**
         * Per-line tax is the line's gross expression minus its net expression, under the same
         * order-discount choice.
         */
        public static String orderLineTax(String o, String ol, boolean applyOrderDiscount) {
            return
                OrderLine.Hql.grossTotal(o, ol, applyOrderDiscount) +
                "-" + OrderLine.Hql.netTotal(o, ol, applyOrderDiscount);
        }
        
        public static String netTotalWithBothDiscounts(String o, String ol) {
            return netTotal(o, ol, true);
        }
        
        public static String netTotalWithOnlyOrderLineDiscount(String o, String ol) {
            return netTotal(o, ol, false);
        }
        
        /**
         * Unlike the gross fragment, the net sum is rounded through Money.Hql.round. It passes its
         * aliases to netTotalForCalculation as (ol, o) with a fixed true third argument.
         */
        private static String netTotal(String o, String ol, boolean applyOrderDiscount) {
            return Money.Hql.round("SUM(" +
                OrderLine.Hql.netTotalForCalculation(ol, o, true, applyOrderDiscount) +
            ")");
        }
        
        /**
         * Reads the same isUsePoints setting and calculator factory as documentTotalPoints, so a
         * query built with that fragment should be passed here as well.
         */
        public static void setDocumentTotalPointsParameters(Query query) {
            if (GlobalSettings.getInstance().isUsePoints()) {
                PointsCalculator calculator = PointsCalculatorFactory.getPointsCalculator();
                calculator.registerHqlParameters(query);
            }
        }
        
        /**
         * With points enabled, the calculator's select expression is summed and rounded to its max
         * digits. With points disabled, the fragment is the literal '' so the select column still
         * exists.
         */
        public static String documentTotalPoints(String o, String ol, String pt) {
            if (GlobalSettings.getInstance().isUsePoints()) {
                PointsCalculator calculator = PointsCalculatorFactory.getPointsCalculator();
                return "ROUND(SUM(" + calculator.getSelectHQL(o, ol, pt) + "), " + calculator.getMaxDigits() + ")";
            } else {
                return "''";
            }
        }
        
    }
    
    // Orders sub-orders by the timestamp of their first event of the class chosen by the subclass.
    // Ties, including two orders without such an event, fall back to ids, which must be non-null
    // because order1's id has compareTo called on it. Ordering of null timestamps is left to
    // DateUtils.compareNullSafe.
    protected static class SubOrderComparator implements Comparator<Order> {
        private Class<? extends OrderEvent> documentEventClass;

        protected SubOrderComparator(Class<? extends OrderEvent> documentEventClass) {
            this.documentEventClass = documentEventClass;
        }
        
        @Override
        public int compare(Order order1, Order order2) {
            Date d1 = getDocumentEventTimestamp(order1);
            Date d2 = getDocumentEventTimestamp(order2);
            
            int compare = DateUtils.compareNullSafe(d1, d2);
            if (compare != 0) {
                return compare;
            }
            return order1.getId().compareTo(order2.getId());
        }
        
        private Date getDocumentEventTimestamp(Order order) {
            OrderEvent documentEvent = getDocumentEvent(order);
            if (documentEvent != null) {
                return documentEvent.getTimestamp();
            }
            return null;
        }
        
        private OrderEvent getDocumentEvent(Order order) {
            // Takes the first matching event in the order's event iteration order; later events of
            // the same class are ignored.
            return CollectionUtils.findElement(order.getEvents(), documentEventClass);
        }
    }

}
