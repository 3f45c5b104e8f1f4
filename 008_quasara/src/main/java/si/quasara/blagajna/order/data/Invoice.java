/*
 * Maps a sales invoice for an order to the invoices table. It holds the invoice's order lines,
 * accepted payments, dispatch interval, payment reference and fiscalisation events, and gets
 * several read-only values (due date, paid total, VAT date, sales interval) from SQL formulas when
 * it is loaded. Purchaser, language, discount lines and similar data are mostly read through the
 * owning order, not stored here. Lines are copied from the order when the invoice is built and
 * moved to a voided list on cancel, so every line reader goes through getOrderLines, which picks
 * the list by isCancelled. onSave fills in a missing number and payment reference; save and delete
 * are refused unless isAlterAllowed holds.
 */
package si.quasara.blagajna.order.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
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
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.Session;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Formula;
import org.hibernate.annotations.IndexColumn;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.hibernate.annotations.Where;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.I18nBundle;
import si.quasara.blagajna.common.data.CurrencyConverter;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.fiscalistion.InvoiceNumberFormatterProvider;
import si.quasara.blagajna.order.PaymentPluginMethodCodeHelper;
import si.quasara.blagajna.order.data.event.CancelInvoiceEvent;
import si.quasara.blagajna.order.data.event.DispatchEvent;
import si.quasara.blagajna.order.data.event.FiscalisationEvent;
import si.quasara.blagajna.order.data.event.InvoicePrintedEvent;
import si.quasara.blagajna.order.data.event.OrderEvent;
import si.quasara.blagajna.order.data.event.OrderHistoryEntry;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.order.invoice.BankTransferReferenceGeneratorFactory;
import si.quasara.blagajna.order.invoice.DocumentPrintLine;
import si.quasara.blagajna.order.invoice.GroupInvoicePrintStyle;
import si.quasara.blagajna.order.printabledocument.PrintableDocument;
import si.quasara.blagajna.order.printabledocument.PrintableInvoice;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.FieldRequiredException;
import si.quasara.common.UserException;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.data.Language;
import si.quasara.common.data.MgOnSaveInterceptorListener;
import si.quasara.common.hibernate.AdditionalSql;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;

/**
 * The unique index on number makes the database reject a second invoice with the same number. The
 * other two indexes serve lookups by document timestamp and by electronic payment id.
 */
@Entity
@AdditionalSql({
        "CREATE UNIQUE INDEX invoice_number_unique_idx ON invoices (number);",
        "CREATE INDEX invoice_document_timestamp ON invoices (document_timestamp);",
        "CREATE INDEX invoices_electronic_payment_id_index ON invoices (electronic_payment_id);"
})
public class Invoice extends NoEventOrderDocument implements SalesDocument,
        MgOnSaveInterceptorListener, PrintableInvoice, OrderHistoryEntry, FiscalisationDocument {
    // The AcceptedPayment side owns this association through its invoice property. Most methods go
    // through getAcceptedPayments, but getAmountPaid, getUnpaidAmount, getLastPaymentDate and
    // getNotAdvancePayments read the field directly.
    @OneToMany(mappedBy = "invoice")
    protected Set<AcceptedPayment> acceptedPayments = new HashSet<AcceptedPayment>();
    // Days added to document_timestamp by the paymentDueDate formula; zero gives a due date equal
    // to the invoice date's result from calculate_date_from.
    @Basic
    private int paymentDueDays;
    // Computed by the database function when the row is selected, so after setPaymentDueDays it
    // keeps its old value until the entity is loaded again.
    @Formula("calculate_date_from(document_timestamp, payment_due_days)")
    private Date paymentDueDate;
    // Sums the order-currency amounts of every payments row pointing at this invoice; coalesce
    // turns "no payments" into 0 instead of NULL.
    @Formula("(SELECT coalesce(sum(p.money_paid_in_order_currency_amount), 0) FROM payments p WHERE p.invoice_id = id)")
    private BigDecimal paidTotalAmount;
    // True when the order's purchaser summary points at a party row with discriminator 'O'.
    // isVatInvoice works the answer out in Java from the loaded order and does not read this
    // field.
    @Formula("EXISTS (\n" +
            "    SELECT 1\n" +
            "    FROM orders o\n" +
            "    JOIN party_summaries pps ON pps.id = o.purchaser_id\n" +
            "    JOIN parties org ON org.id = pps.party_id\n" +
            "    WHERE o.id = order_id " +
            "    AND org.discriminator='O')")
    @Deprecated
    private boolean vatInvoice;
    // Looks only at the newest fiscalisation event by timestamp. It is true only when that event's
    // zz_string1 equals 'TECHNICAL_STORNATION', and 'false' when the invoice has no fiscalisation
    // events.
    @Formula("(COALESCE((SELECT fe.zz_string1 = 'TECHNICAL_STORNATION' \n" +
            "    FROM fiscalisation_events fe \n" +
            "    WHERE fe.invoice_id = id " +
            "   ORDER BY fe.timestamp DESC LIMIT 1), 'false'))")
    private boolean technicallyVoided;
    // The exported flag of isExportedToExternalSystem(), for queries: only zz_long1 = 1 is exported.
    @Formula("(coalesce(zz_long1, 0) = 1)")
    private boolean exportedToExternalSystem;
    // Read by getDocumentTitle, getVatTimestamp and the vatTimestamp and salesIntervalId formulas
    // to pick the credit-note branch.
    @Basic
    private boolean isCreditNote;
    // Stored as a date without time. getVatTimestamp returns it for credit notes, so it stays null
    // there until it is set.
    @Temporal(TemporalType.DATE)
    private Date creditNoteConfirmationDate;
    // For credit notes this is document_timestamp; otherwise it is the earlier of dispatch_to_date
    // and document_timestamp. For example, dispatch on day 3 and invoice on day 5 give day 3.
    // getVatTimestamp computes its own value in Java instead of reading this.
    @Formula("(CASE WHEN is_credit_note THEN document_timestamp ELSE (CASE WHEN dispatch_to_date < document_timestamp THEN dispatch_to_date ELSE document_timestamp END) END)")
    private Date vatTimestamp;
    @Basic
    @Type(type = "text")
    private String comment;
    // The to date is NOT NULL in the table and the from date may be empty. setDocumentTimestamp
    // creates a default interval and setDispatchDateInterval refuses null, so the column can
    // always be filled.
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "fromDate", column = @Column(name = "dispatch_from_date", nullable = true)),
            @AttributeOverride(name = "toDate", column = @Column(name = "dispatch_to_date", nullable = false))
    })
    private DateTimeInterval dispatchDateInterval;
    @Basic
    private boolean serveAsDispatchDocument;
    // The unique join column lets any dispatch event belong to at most one invoice. The event is
    // created and deleted only through setServeAsDispatchDocument, cancel and deleteDispatchEvent.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(unique = true)
    private DispatchEvent dispatchEvent;
    @Basic
    private boolean lineMergingEnabled;
    // The list position is stored in invoiceLineNumber. addOrderLines, addLine and replaceLine
    // also write that position into each line through setInvoiceAndLineNumber.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "invoice")
    @IndexColumn(name = "invoiceLineNumber", columnDefinition = "smallint")
    private List<OrderLine> orderLines = new ArrayList<OrderLine>();
    // Receives the active lines when the invoice is cancelled. It keeps its own join table and
    // position column, so a cancelled invoice still prints and reports the lines it had.
    @ManyToMany
    @JoinTable(name = "voided_invoice_order_lines",
            joinColumns = @JoinColumn(name = "invoice_id"),
            inverseJoinColumns = @JoinColumn(name = "order_line_id"))
    @IndexColumn(name = "lineNumber", columnDefinition = "smallint")
    protected List<OrderLine> voidedInvoiceOrderLines = new ArrayList<OrderLine>();
    // String form of a PaymentReference. It is set by setNumber, setPaymentReference, setReference
    // or onSave.
    @Basic
    private String reference;
    // Loaded only through the shared event table rows whose discriminator is 'CancelInvoiceEvent'.
    // cancel adds its event to the order's events, not directly to this set.
    @OneToMany(mappedBy = "invoice", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @Where(clause = "discriminator='CancelInvoiceEvent'")
    protected Set<CancelInvoiceEvent> cancelInvoiceEvents = new HashSet<CancelInvoiceEvent>();
    // Picks the vendor's sales interval whose range holds the VAT date, using the same expression
    // as vatTimestamp. A null to_date counts as open-ended; when several intervals match, the one
    // with the latest from_date wins.
    @Formula("(SELECT si.id FROM sales_intervals si WHERE " +
            "(CASE WHEN is_credit_note THEN document_timestamp ELSE " +
            "(CASE WHEN dispatch_to_date < document_timestamp THEN dispatch_to_date ELSE document_timestamp END) END) BETWEEN si.from_date AND coalesce(si.to_date, '9999-1-1') " +
            "    AND si.organization_unit_id = (" +
            "         SELECT o.vendor_party_id" +
            "         FROM orders o" +
            "         WHERE o.id = order_id" +
            ") ORDER BY si.from_date DESC LIMIT 1)")
    private Long salesIntervalId;
    @Basic
    private String taxReference;
    @Basic
    private String protectedTaxReference;
    @Basic
    private String salesAgentPublicName;
    @Basic
    private String electronicPaymentId;
    @Basic
    private String electronicPaymentInfo;
    @Basic
    private String salesBookInvoiceNumber;
    @Basic
    private String salesBookSetNumber;
    @Basic
    private String salesBookSerialNumber;
    @Basic
    private boolean isExportedToAccounting;
    // Only the percentage column is renamed. getDiscountLines turns this stored discount into a
    // line once the invoice is cancelled.
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "percentage", column = @Column(name = "discount_percentage")),
    })

    private Discount discount;
    // Kept in natural order of FiscalisationEvent. Removing an event from this set deletes its row
    // because of DELETE_ORPHAN.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "invoice")
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    @Sort(type = SortType.NATURAL)
    private SortedSet<FiscalisationEvent> fiscalisationEvents = new TreeSet<FiscalisationEvent>();
    /**
     * Set only when invoice is created. Should not be used in persisted invoices. Is not persisted.
     */
    private transient boolean newlyCreated = false;
    /**
     * Set when issuing a receipt whose printing waits for the payment, for example a VAT invoice
     * that may still get a tip. Is not persisted.
     */
    private transient boolean shouldBePrinted = false;

    // for hibernate
    protected Invoice() {
    }

    // Takes every order line, sub-order lines included as getAllOrderLines suggests, and numbers
    // them from 0 in list order.
    public Invoice(SalesOrder order) {
        super(order);
        addOrderLines(order.getAllOrderLines());
    }

    // Sets the invoice number formatter on every call, so any number handed out formats the
    // invoice way. A null number is returned unchanged.
    @Override
    public DocumentNumber getNumber() {
        DocumentNumber number = super.getNumber();
        if (number != null) {
            number.setFormatter(InvoiceNumberFormatterProvider.getFormatter());
        }
        return number;
    }

    // The default dispatch interval (no start, ending at this timestamp) is made only when none
    // exists yet. Later timestamp changes leave an existing interval alone, so the dispatch date
    // does not follow the invoice date afterwards.
    @Override
    public void setDocumentTimestamp(Date documentTimestamp) {
        if (getDispatchDateInterval() == null) {
            setDispatchDateInterval(new DateTimeInterval(null, documentTimestamp));
        }

        super.setDocumentTimestamp(documentTimestamp);
    }

    public Set<AcceptedPayment> getAcceptedPayments() {
        return getOneToManyBiDirAwareSet(acceptedPayments, "acceptedPayments", "invoice");
    }

    public int getPaymentDueDays() {
        return paymentDueDays;
    }

    public void setPaymentDueDays(int paymentDueDays) {
        this.paymentDueDays = paymentDueDays;
    }

    @Override
    public String getDocumentTitle() {
        I18nBundle i18n = I18n.getI18nBundle(getOrder().getLanguage());

        // For this default party, group orders get a fixed title that is not looked up in the i18n
        // bundle.
        if (Party.defaultParty().isMNZ() && getOrder().isGroupOrder()) {
            return "Predlog za izstavitev računa";
        } else if (isCreditNote()) {
            return i18n.i18n("ReceiptMasterReport.CreditNoteLabel", "CREDIT NOTE");
        } else if (isServeAsDispatchDocument() && getOrder().getVendorParty().getOrganizationUnitSettings().isInvoiceDispatchDocumentsEnabled()) {
            return isVatInvoice()
                    ? Mediator.getInstance().modifyInvoiceDispatchTitle(i18n.i18n("Invoice.VatInvoiceAndDispatchDocumentTitle", "INVOICE - DISPATCH DOCUMENT"))
                    : i18n.i18n("Invoice.InvoiceAndDispatchDocumentTitle", "INVOICE - DISPATCH DOCUMENT");
        } else if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_AUT) && isSpecialInvoice()) {
            return getSpecialInvoiceType().toLocalizedString();
        } else {
            return isVatInvoice()
                    ? i18n.i18n("Invoice.VatInvoiceDocumentTitle", "INVOICE") + Mediator.getInstance().getAdditionalVatInvoiceTitle()
                    : i18n.i18n("Invoice.InvoiceDocumentTitle", "INVOICE");
        }
    }

    /**
     * A VAT invoice of an order that is still initializing, so it may still change.
     */
    public boolean isInitializingVatInvoice() {
        return isVatInvoice() && getOrder().getStatus() == OrderStatus.INITIALIZING;
    }

    /**
     * The first accepted payment that carries an electronic payment slip, or null.
     */
    public AcceptedPayment getPaymentWithSlip() {
        // Getting more than one payment with a slip is possible. Which one is returned then
        // depends on the iteration order of the set returned by getAcceptedPayments.
        for (AcceptedPayment acceptedPayment : getAcceptedPayments()) {
            if (acceptedPayment.getSlip() != null) {
                return acceptedPayment;
            }
        }
        return null;
    }

    public boolean hasSlipOnPayments() {
        return getPaymentWithSlip() != null;
    }

    public boolean isShouldBePrinted() {
        return shouldBePrinted;
    }

    public void setShouldBePrinted(boolean shouldBePrinted) {
        this.shouldBePrinted = shouldBePrinted;
    }

    // Decided from the order as it is now: a missing purchaser gives false, and an organization
    // party gives true.
    public boolean isVatInvoice() {
        return getOrder().getPurchaser() != null && getOrder().getPurchaser().getParty().isOrganization();
    }

    // The CRO fiscalisation check runs before anything changes, so a refused cancel leaves the
    // invoice untouched. The lines are copied to the voided list before the active list is
    // cleared, because clear would otherwise lose them. Payments and the dispatch event are
    // removed, and the reason is kept on a new CancelInvoiceEvent added to the order's events.
    public void cancel(String reason) {
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_CRO)) {
            throw new UserException(I18n.i18n("Invoice.VoidNotPossibleDueToFiscalisation", "Void not possible due to fiscalisation."));
        }
        super.cancel(reason);
        this.voidedInvoiceOrderLines.addAll(this.orderLines);
        this.orderLines.clear();

        getAcceptedPayments().clear();
        deleteDispatchEvent();
        CancelInvoiceEvent cancelInvoiceEvent = new CancelInvoiceEvent(getOrder(), this);
        cancelInvoiceEvent.setReason(reason);
        getOrder().getEvents().add(cancelInvoiceEvent);
    }

    // Searches the order's whole event collection, not cancelInvoiceEvents, and returns the first
    // CancelInvoiceEvent found, or null.
    public CancelInvoiceEvent getCancelEvent() {
        for (OrderEvent event : getOrder().getEvents()) {
            if (event instanceof CancelInvoiceEvent) {
                return (CancelInvoiceEvent) event;
            }
        }
        return null;
    }

    /**
     * Restoring voided invoices is not yet possible.
     */
    public void restore() {
        throw new UserException(I18n.i18n("Invoice.couldNotRestoreInvoice", "Invoices can not be restored."));
    }

    // Payment.getAmountPaid may return null; getUnpaidAmount, isPaid and getOverpaidAmount all
    // treat null as nothing paid.
    public Money getAmountPaid() {
        return Payment.getAmountPaid(acceptedPayments);
    }

    // Keeps the latest payment timestamp seen; returns null when there are no payments.
    public Date getLastPaymentDate() {
        Date last = null;
        for (AcceptedPayment acceptedPayment : acceptedPayments) {
            if (last == null || last.before(acceptedPayment.getTimestamp())) {
                last = acceptedPayment.getTimestamp();
            }
        }
        return last;
    }

    // Gross total minus the paid amount. For example, a gross total of 100 with 30 paid gives 70,
    // and a null paid amount returns the full gross total.
    public Money getUnpaidAmount() {
        Money amountPaid = Payment.getAmountPaid(acceptedPayments);
        return (amountPaid == null) ? getGrossTotal() : getGrossTotal().subtract(amountPaid);
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    // Needs dispatchDateInterval to be set, which setDocumentTimestamp or setDispatchDateInterval
    // takes care of.
    public Date getDispatchDate() {
        return getDispatchDateInterval().getToDate();
    }

    public DateTimeInterval getDispatchDateInterval() {
        return dispatchDateInterval;
    }

    // A null interval is refused with FieldRequiredException. An existing dispatch event whose
    // timestamp falls outside the new interval is moved to the interval's to date. For example, an
    // event on day 2 with a new interval of days 4 to 6 moves to day 6, while an event on day 5
    // stays where it is.
    public void setDispatchDateInterval(DateTimeInterval dispatchDateInterval) {
        if (dispatchDateInterval == null)
            throw new FieldRequiredException(Invoice.class, "dispatchDateInterval");
        this.dispatchDateInterval = dispatchDateInterval;
        if (getDispatchEvent() != null) {
            if (!dispatchDateInterval.contains(getDispatchEvent().getTimestamp())) {
                getDispatchEvent().setTimestamp(getDispatchDate());
            }
        }
    }

    @Override
    public Language getLanguage() {
        return getOrder().getLanguage();
    }

    @SuppressWarnings("unused")
    @Override
    public Set<Order> getSubOrders() {
        return getOrder().getSubOrders();
    }

    @Override
    public OrderVariant getVariant() {
        return getOrder().getVariant();
    }

    /**
     * Invoice is PrintableDocument and PrintableInvoice.
     * This helper method can be used from templates where only one can be passed.
     *
     * @return this
     */
    public PrintableDocument getPrintableDocument() {
        return this;
    }

    @Override
    public DocumentType getDocumentType() {
        return DocumentType.INVOICE;
    }

    public PartySummary getPurchaser() {
        return getOrder().getPurchaser();
    }

    public PartySummary getDeliveryReceiver() {
        return getOrder().getDeliveryReceiver();
    }

    public PartySummary getSalesAgent() {
        return getOrder().getSalesAgent();
    }

    public String getSalesBookInvoiceNumber() {
        return salesBookInvoiceNumber;
    }

    public void setSalesBookInvoiceNumber(String salesBookInvoiceNumber) {
        this.salesBookInvoiceNumber = salesBookInvoiceNumber;
    }

    public String getSalesBookSetNumber() {
        return salesBookSetNumber;
    }

    public void setSalesBookSetNumber(String salesBookSetNumber) {
        this.salesBookSetNumber = salesBookSetNumber;
    }

    public String getSalesBookSerialNumber() {
        return salesBookSerialNumber;
    }

    public void setSalesBookSerialNumber(String salesBookSerialNumber) {
        this.salesBookSerialNumber = salesBookSerialNumber;
    }

    // A non-empty sales book invoice number makes onSave draw the invoice number from the sales
    // book numbering instead of the normal sequence.
    public boolean isSalesBookInvoice() {
        return salesBookInvoiceNumber != null && !salesBookInvoiceNumber.isEmpty();
    }

    public Discount getDiscount() {
        return discount;
    }

    public void setDiscount(Discount discount) {
        this.discount = discount;
    }

    // A cancelled invoice has no active lines to take discounts from, so it shows its stored
    // discount as one line with an empty label, or no lines when none is stored. An active invoice
    // uses the order's discount lines.
    public List<DiscountLine> getDiscountLines() {
        if (isCancelled()) {
            return getDiscount() == null ? Collections.<DiscountLine>emptyList() :
                    Collections.singletonList(new DiscountLine("", getDiscount()));
        } else {
            return getOrder().getDiscountLines();
        }
    }

    @Override
    public Set<ServicePoint> getServicePoints() {
        return getOrder().getServicePoints();
    }

    public Date getTimestamp() {
        return getDocumentTimestamp();
    }

    public boolean isServeAsDispatchDocument() {
        return serveAsDispatchDocument;
    }

    // Returns at once when the value is unchanged, so turning it on twice does not create a second
    // dispatch event. Turning it on needs the order to be a SalesOrder (the cast fails otherwise)
    // and, with assertions enabled, one with no valid dispatch documents yet. The dispatch is
    // dated to getDispatchDate; turning it off deletes the event.
    public void setServeAsDispatchDocument(boolean serveAsDispatchDocument) {
        if (serveAsDispatchDocument == isServeAsDispatchDocument()) {
            return;
        }
        this.serveAsDispatchDocument = serveAsDispatchDocument;
        if (serveAsDispatchDocument) {
            SalesOrder salesOrder = (SalesOrder) getOrder();
            assert salesOrder.getValidDispatchDocuments().isEmpty() : "salesOrder should have no valid dispatch documents";
            this.dispatchEvent = salesOrder.dispatch(getDispatchDate());
        } else {
            deleteDispatchEvent();
        }
    }

    // The field is cleared after delete, so later calls, such as cancel after the flag was turned
    // off, do nothing.
    private void deleteDispatchEvent() {
        if (dispatchEvent != null) {
            dispatchEvent.delete();
            dispatchEvent = null;
        }
    }

    public DispatchEvent getDispatchEvent() {
        return dispatchEvent;
    }

    // Runs before the invoice is first saved and writes the values into Hibernate's state array
    // through HibernateUtils rather than into fields, so the saved row carries them. It returns
    // whether that state was changed.
    public boolean onSave(Serializable id, Object[] state, String[] propertyNames, org.hibernate.type.Type[] types) {
        boolean changed = false;
        DocumentNumber number = getNumber();
        if (number == null) {
            // Sales book invoices are numbered per fiscalisation business unit code taken from the
            // vendor's organization unit settings. Other invoices take the next number of the
            // normal invoice sequence for the document timestamp.
            if (isSalesBookInvoice()) {
                Party vendor = getOrder().getVendorParty();
                String businessUnitId = OrganizationUnitSettings.get(vendor).getFiscalizationBusinessUnitCode();
                number = DocumentNumbering.INVOICE_NUMBERING.getNextNumberForSalesBook(getSession(), getDocumentTimestamp(), true, businessUnitId);
            } else {
                number = DocumentNumbering.INVOICE_NUMBERING.getNextNumber(getSession(), getDocumentTimestamp());
            }

            HibernateUtils.setPropertyInInterceptor(state, propertyNames, "number", number);
            changed = true;
        }
        // The reference is built from the number, whether newly drawn or already set, with 0 as
        // the second argument. changed is reported true whenever the reference was missing,
        // whether or not a generator is configured.
        if (getPaymentReference() == null) {
            if (BankTransferReferenceGeneratorFactory.getGenerator() != null) {
                HibernateUtils.setPropertyInInterceptor(state, propertyNames, "reference",
                        BankTransferReferenceGeneratorFactory.getGenerator().generate(number, 0).toString()
                );
            }
            changed = true;
        }
        return changed;
    }

    public void setLineMergingEnabled(boolean mergeLines) {
        this.lineMergingEnabled = mergeLines;
    }

    public boolean isLineMergingEnabled() {
        return lineMergingEnabled;
    }

    // Both branches return read-only views. Callers that need to change lines must use addLine,
    // replaceLine, removeLine or updateOrderLines.
    @Override
    public List<OrderLine> getOrderLines() {
        if (isCancelled()) {
            return Collections.unmodifiableList(voidedInvoiceOrderLines);
        }
        return Collections.unmodifiableList(orderLines);
    }

    // Drops this order's lines, then appends its current lines after whatever lines remain from
    // other orders.
    public void updateOrderLines(SalesOrder salesOrder) {
        removeOrderLines(salesOrder);
        addOrderLines(salesOrder.getOrderLines());
    }

    // Numbering continues from the current list size. For example, with 3 lines present, two new
    // lines get numbers 3 and 4.
    private void addOrderLines(List<OrderLine> orderLines) {
        int lineNumber = this.orderLines.size();
        this.orderLines.addAll(orderLines);
        for (OrderLine orderLine : orderLines) {
            orderLine.setInvoiceAndLineNumber(this, lineNumber++);
        }
    }

    // Null lines and lines without an order are also dropped. Each removed line is detached from
    // the invoice, and the lines that remain keep their old numbers here.
    public void removeOrderLines(Order order) {
        Iterator<OrderLine> iterator = orderLines.iterator();
        while (iterator.hasNext()) {
            OrderLine orderLine = iterator.next();
            if (orderLine == null || orderLine.getOrder() == null || orderLine.getOrder().equals(order)) {
                if (orderLine != null) {
                    orderLine.setInvoiceAndLineNumber(null, null);
                }
                iterator.remove();
            }
        }
    }

    @Override
    public void save(Session session) {
        save(session, false);
    }

    @Deprecated
    public void save(Session session, boolean overrideTransmitCancellationData) {
        if (!overrideTransmitCancellationData && !isAlterAllowed()) {
            throw new UserException(I18n.i18n("Invoice.couldNotEditInvoice", "Invoices can not be altered."));
        }

        super.save(session);
    }

    // Any one condition is enough: an accounting default party, MicroPOS, an invoice not yet
    // persistent, the transient newlyCreated flag, or the CRO fiscalisation module.
    public boolean isAlterAllowed() {
        return Party.defaultParty().isAccounting()
                || Mediator.getInstance().isMicropos()
                || !HibernateUtils.isPersistent(this)
                || isNewlyCreated()
                || GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_CRO);
    }

    // Keeps every accepted payment not marked as an advance payment for bookkeeping, in a new set,
    // so changing the result does not touch acceptedPayments.
    private Set<AcceptedPayment> getNotAdvancePayments() {
        Set<AcceptedPayment> notAdvancePayments = new HashSet<AcceptedPayment>();
        for (AcceptedPayment acceptedPayment : acceptedPayments) {
            if (!acceptedPayment.isAdvancePaymentForBookKeeping()) {
                notAdvancePayments.add(acceptedPayment);
            }
        }
        return notAdvancePayments;
    }

    @Override
    public void delete(Session session) {
        if (!isAlterAllowed()) {
            throw new BusinessException(I18n.i18n("SalesOrder.CanNotDeleteInvoice", "Invoice can not be deleted!"));
        }

        getOrder().getInvoices().remove(this);
        super.delete(session);
    }

    public Date getPaymentDueDate() {
        return paymentDueDate;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        setReference(reference, true);
    }

    // Validation runs before the field is set, so a reference that PaymentReference.validate
    // rejects is never stored. setReference(String) always validates.
    private void setReference(String reference, boolean validate) {
        if (validate) {
            PaymentReference.validate(reference);
        }
        this.reference = reference;
    }

    public void setPaymentReference(PaymentReference paymentReference, boolean validate) {
        setReference(paymentReference == null ? null : paymentReference.toString(), validate);
    }

    // Wraps the stored string in a new PaymentReference on every call; null when no reference is
    // stored.
    public PaymentReference getPaymentReference() {
        return reference == null ? null : new PaymentReference(reference);
    }

    // After the number changes, a configured generator overwrites any existing reference, without
    // validation, so the reference follows the new number.
    @Override
    public void setNumber(DocumentNumber number) {
        super.setNumber(number);
        if (BankTransferReferenceGeneratorFactory.getGenerator() != null) {
            setPaymentReference(
                    BankTransferReferenceGeneratorFactory.getGenerator().generate(number, 0),
                    false);
        }
    }

    // The map gives a count for each fixed payment method, and each of those payments uses the
    // method's own value. The rest of the order total goes to the free method only when it is
    // positive. For example, a total of 50 with one method valued 10 used twice gives two payments
    // of 10 and a free payment of 30, while fixed payments summing to 50 or more give no free
    // payment.
    public void setPayments(Map<PaymentMethod, Integer> fixedPaymentsMap, PaymentMethod freePaymentMethod, Session session) {
        Order order = getOrder();
        Money fixedPaymentsSum = sumPayments(fixedPaymentsMap);
        Money orderTotalSum = order.getGrossTotalWithBothDiscounts();

        // Read before prepareForAmending, which may change the status that is checked at the end.
        boolean orderClosed = order.getStatus() == OrderStatus.CLOSED;
        order.prepareForAmending();

        // Taken before the existing payments are removed. It records whether the order had
        // payments at the start, and each addPayment receives it.
        boolean dontCloseIfPaid = !order.getPayments().isEmpty();

        // Delete existing payments
        while (!order.getPayments().isEmpty()) {
            order.replacePayment(order.getPayments().iterator().next(), null, session);
        }

        for (Map.Entry<PaymentMethod, Integer> entry : fixedPaymentsMap.entrySet()) {
            for (int i = 0; i < entry.getValue().intValue(); i++) {
                PaymentMethod fixedPaymentMethod = entry.getKey();
                Money paymentValue = fixedPaymentMethod.getValue();
                Payment payment = createAcceptedPayment(order, fixedPaymentMethod, paymentValue);
                order.addPayment(payment, session, dontCloseIfPaid);
            }
        }
        Money freePaymentValue = orderTotalSum.subtract(fixedPaymentsSum);
        if (freePaymentValue.isPositive()) {
            Payment payment = createAcceptedPayment(order, freePaymentMethod, freePaymentValue);
            order.addPayment(payment, session, dontCloseIfPaid);
        }
        // Only an order that was closed at the start and is now OPEN is closed again, and only if
        // closeIfPossible allows it.
        if (orderClosed && order.getStatus() == OrderStatus.OPEN) {
            order.closeIfPossible();
        }
        order.save(session);
    }

    // Each method's value is multiplied by its count and the results are added up. For example, a
    // value of 5 used 3 times plus a value of 2 used once gives 17.
    private Money sumPayments(Map<PaymentMethod, Integer> fixedPaymentsMap) {
        Money sum = new Money(BigDecimal.ZERO);
        for (Map.Entry<PaymentMethod, Integer> entry : fixedPaymentsMap.entrySet()) {
            Money paymentValue = entry.getKey().getValue();
            Money paymentAmount = paymentValue.multiply(new BigDecimal(entry.getValue()));
            sum = sum.add(paymentAmount);
        }
        return sum;
    }

    // The payment belongs to the current user and workstation, keeps the amount in the method's
    // currency, and gets its order-currency amount from CurrencyConverter.
    private AcceptedPayment createAcceptedPayment(Order order, PaymentMethod paymentMethod, Money paymentValue) {
        return new AcceptedPayment(
                order,
                User.currentUser(),
                this,
                paymentMethod,
                paymentValue,
                null,
                CurrencyConverter.exchange(paymentValue, order.getCurrency()),
                Workstation.currentWorkstation()
        );
    }

    // Passes MERGED_LINES when merging is enabled and null otherwise. The private method treats
    // null as "use the flag".
    public List<DocumentPrintLine> getDocumentPrintLines() {
        return getDocumentPrintLines(isLineMergingEnabled() ? GroupInvoicePrintStyle.MERGED_LINES : null);
    }

    public List<DocumentPrintLine> getDocumentPrintLines(GroupInvoicePrintStyle groupInvoicePrintStyle) {
        return getDocumentPrintLinesFromOrderAndSubOrders(groupInvoicePrintStyle);
    }

    // A null style falls back to lineMergingEnabled; any other style merges only when it is
    // MERGED_LINES. getOrderLines supplies the voided lines for a cancelled invoice.
    private List<DocumentPrintLine> getDocumentPrintLinesFromOrderAndSubOrders(GroupInvoicePrintStyle groupInvoicePrintStyle) {
        List<OrderLine> orderLines = getOrderLines();

        return Order.getDocumentPrintLines(orderLines,
                groupInvoicePrintStyle == null ? isLineMergingEnabled() : groupInvoicePrintStyle == GroupInvoicePrintStyle.MERGED_LINES);
    }

    // Credit notes use the confirmation date, which may be null. Other invoices use the earlier of
    // dispatch date and invoice date, for example dispatch on day 3 and invoice on day 5 give day
    // 3.
    public Date getVatTimestamp() {
        if (isCreditNote()) {
            return getCreditNoteConfirmationDate();
        } else {
            Date dispatchDate = getDispatchDate();
            Date invoiceDate = getDocumentTimestamp();
            return dispatchDate.before(invoiceDate) ?
                    dispatchDate : invoiceDate;
        }
    }

    public String getTaxReference() {
        return taxReference;
    }

    public void setTaxReference(String reference) {
        this.taxReference = reference;
    }

    public void setProtectedTaxReference(String protectedId) {
        this.protectedTaxReference = protectedId;
    }

    public String getProtectedTaxReference() {
        return protectedTaxReference;
    }

    public String getElectronicPaymentId() {
        return electronicPaymentId;
    }

    // True as soon as any payment's method code is recognised as a payment plugin code.
    public boolean isPayedElectronically() {
        for (AcceptedPayment acceptedPayment : getAcceptedPayments()) {
            if (PaymentPluginMethodCodeHelper.getInstance().isPluginCode(acceptedPayment.getPaymentMethod().getCode())) {
                return true;
            }
        }
        return false;
    }

    // True as soon as any payment's method code is recognised as a plugin transition code.
    public boolean hasTransitionalPaymentMethods() {
        for (AcceptedPayment acceptedPayment : getAcceptedPayments()) {
            if (PaymentPluginMethodCodeHelper.getInstance().isPluginTransitionCode(acceptedPayment.getPaymentMethod().getCode())) {
                return true;
            }
        }
        return false;
    }

    public void setElectronicPaymentId(String electronicPaymentId) {
        this.electronicPaymentId = electronicPaymentId;
    }

    public String getElectronicPaymentInfo() {
        return electronicPaymentInfo;
    }

    public void setElectronicPaymentInfo(String electronicPaymentInfo) {
        this.electronicPaymentInfo = electronicPaymentInfo;
    }

    public boolean isExportedToAccounting() {
        return isExportedToAccounting;
    }

    public void setExportedToAccounting(boolean exportedToAccounting) {
        isExportedToAccounting = exportedToAccounting;
    }

    public boolean isCreditNote() {
        return isCreditNote;
    }

    public void setCreditNote(boolean isCreditNote) {
        this.isCreditNote = isCreditNote;
    }

    public Date getCreditNoteConfirmationDate() {
        return creditNoteConfirmationDate;
    }

    public void setCreditNoteConfirmationDate(Date creditNoteConfirmationDate) {
        this.creditNoteConfirmationDate = creditNoteConfirmationDate;
    }

    public static Date createNewInvoiceTimestamp() {
        return new Date();
    }

    // Needs exactly one payment, and a cash one. Two cash payments therefore give false.
    public boolean isPaidOnlyWithCash() {
        return getAcceptedPayments().size() == 1
                && getAcceptedPayments().iterator().next().isCashPayment();
    }

    // True when any accepted payment uses a method marked as delayed.
    public boolean isPaidWithDelayedPayment() {
        Set<AcceptedPayment> acceptedPayments = getAcceptedPayments();
        if (!acceptedPayments.isEmpty()) {
            for (Payment payment : acceptedPayments) {
                if (payment.getPaymentMethod().isDelayed()) {
                    return true;
                }
            }
        }
        return false;
    }

    // Paid means the paid amount is at least the gross total, with a null paid amount counted as
    // zero. An invoice with a gross total of 0 therefore counts as paid with no payments.
    public boolean isPaid() {
        Money amountPaid = getAmountPaid();
        if (amountPaid == null) {
            amountPaid = new Money(BigDecimal.ZERO);
        }
        return amountPaid.compareTo(getGrossTotal()) >= 0;
    }

    public boolean isOverpaid() {
        return getOverpaidAmount().compareTo(Money.ZERO) > 0;
    }

    // What was paid over the gross total; zero when not overpaid. A null paid amount is treated
    // as zero.
    public Money getOverpaidAmount() {
        Money amountPaid = getAmountPaid();
        if (amountPaid == null || amountPaid.compareTo(getGrossTotal()) <= 0) {
            return Money.ZERO;
        }
        return amountPaid.subtract(getGrossTotal());
    }

    public boolean isGroupInvoice() {
        return getOrder().isGroupOrder();
    }

    // Only group invoices are allowed. The result joins each sub-order's dispatch documents in the
    // order returned by getSortedSubOrders and cannot be changed.
    public List<DispatchDocument> getDispatchDocuments() {
        if (!isGroupInvoice()) {
            throw new IllegalStateException("getDispatchDocuments() may only be called on group invoices.");
        }
        List<DispatchDocument> list = new ArrayList<DispatchDocument>();
        for (Order subOrder : getOrder().getSortedSubOrders()) {
            list.addAll(subOrder.getDispatchDocuments());
        }
        return Collections.unmodifiableList(list);
    }

    @Override
    public Invoice getInvoice() {
        return this;
    }

    // With allPayments false, only payments stamped no later than the end of the invoice's day are
    // returned. For example, for an invoice at 10:00, a payment at 23:00 the same day is included
    // and one the next morning is not.
    @Override
    public List<? extends Payment> findAcceptedPayments(boolean allPayments) {

        List<AcceptedPayment> events = new ArrayList<AcceptedPayment>();
        if (allPayments) {
            events.addAll(getAcceptedPayments());
        } else {
            Date invoiceDate = DateUtils.getEndOfTheDay(getDocumentTimestamp());
            for (AcceptedPayment acceptedPayment : getAcceptedPayments()) {
                if (acceptedPayment.getTimestamp().compareTo(invoiceDate) <= 0) {
                    events.add(acceptedPayment);
                }
            }
        }

        return events;
    }

    @Override
    public boolean isPrintableOnPos() {
        return true;
    }

    @Override
    public boolean arePricesOptional() {
        return false;
    }

    @Override
    public PrintableDocument loadInSession(Session session) {
        return HibernateUtils.loadInSession(session, this);
    }

    @Override
    public Document getDocument() {
        return this;
    }

    @Override
    public Date getHistoryEntryTimestamp() {
        return getEventTimestamp();
    }

    // Builds the label from the invoice's number, adding a cancelled marker when the invoice is
    // cancelled.
    @Override
    public String getHumanReadableHistoryEntryType() {
        Invoice invoice = getInvoice();
        String invoiceString = "";
        if (invoice != null) {
            invoiceString = ": " + invoice.getNumber();
            if (invoice.isCancelled()) {
                invoiceString += " " + I18n.i18n("InvoiceEvent.StatusCancelled", "[Cancelled]");
            }
        }
        return I18n.i18n("InvoiceEvent.NameForInvoice", "Invoice Event")
                + invoiceString;
    }

    // Only an invoice that also serves as the dispatch document counts toward inventory.
    @Override
    public boolean affectsInventory() {
        return isServeAsDispatchDocument();
    }

    // The event is saved before the superclass handling runs.
    @Override
    protected void documentPrintedInternal(Session session) {
        // only send InvoicePrintedEvent when doc is printed for the second time
        if (getPrintCount() > 0) {
            InvoicePrintedEvent invoicePrintedEvent = new InvoicePrintedEvent(getOrder(), this);
            invoicePrintedEvent.save(session);
        }
        super.documentPrintedInternal(session);
    }

    public boolean isActualDispatchOfProducts() {
        return isServeAsDispatchDocument() && containsProducts();
    }

    // Reads through getOrderLines, so a cancelled invoice is checked against its voided lines.
    public boolean containsProducts() {
        for (OrderLine orderLine : getOrderLines()) {
            if (orderLine.getProductType().getType() == ProductTypeType.PRODUCT) {
                return true;
            }
        }
        return false;
    }

    // An invoice counts as fiscal only when its number's suffix ends in "#SI" or "#AUT". For
    // example, a suffix ending "#SI" gives true, while a missing number or suffix gives false.
    public boolean isFiscalInvoice() {
        DocumentNumber number = getNumber();
        if (number == null) {
            return false;
        }
        String suffix = number.getSuffix();
        return suffix != null && (suffix.endsWith("#SI") || suffix.endsWith("#AUT"));
    }

    public boolean isFiscalDocument() {
        return isFiscalInvoice();
    }

    public int getFiscalisationEventsCount() {
        return getFiscalisationEvents().size();
    }

    // Built from getOrderLines, so a cancelled invoice reports the taxes of its voided lines.
    public Collection<TaxLine> getTaxLines() {
        return OrderLine.getTaxLines(getOrderLines());
    }

    public Money getGrossTotalForFiscalisation() {
        return getGrossTotal();
    }

    public String getSalesAgentPublicName() {
        return salesAgentPublicName;
    }

    public void setSalesAgentPublicName(String salesAgentPublicName) {
        this.salesAgentPublicName = salesAgentPublicName;
    }

    // Allowed only on MicroPOS. The new line takes the old line's position in whichever list is
    // active, and a line that is not found leaves the list unchanged.
    public void replaceLine(OrderLine orderLine, OrderLine newOrderLine) {
        if (!Mediator.getInstance().isMicropos()) {
            throw new AssertionError("Can not replace orderline if not MicroPOS");
        }
        List<OrderLine> orderLines = isCancelled() ? voidedInvoiceOrderLines : this.orderLines;
        int index = orderLines.indexOf(orderLine);
        if (index != -1) {
            newOrderLine.setInvoiceAndLineNumber(this, index);
            orderLines.set(index, newOrderLine);
        }
    }

    // Appends to the active list, or to the voided list once cancelled, numbered with the current
    // size.
    public void addLine(OrderLine newOrderLine) {
        if (!Mediator.getInstance().isMicropos()) {
            throw new AssertionError("Can not add orderline if not MicroPOS");
        }
        List<OrderLine> orderLines = isCancelled() ? voidedInvoiceOrderLines : this.orderLines;
        newOrderLine.setInvoiceAndLineNumber(this, orderLines.size());
        orderLines.add(newOrderLine);
    }

    // Removes the line from the active or voided list; the lines after it keep their numbers.
    public void removeLine(OrderLine orderLine) {
        if (!Mediator.getInstance().isMicropos()) {
            throw new AssertionError("Can not add orderline if not MicroPOS");
        }
        List<OrderLine> orderLines = isCancelled() ? voidedInvoiceOrderLines : this.orderLines;
        orderLines.remove(orderLine);
    }

    public SortedSet<FiscalisationEvent> getFiscalisationEvents() {
        return fiscalisationEvents;
    }

    // A null zzBool1 counts as false.
    public boolean isReportedToVecer() {
        return zzBool1 != null && zzBool1;
    }

    public void setReportedToVecer(boolean reportedToVecer) {
        this.zzBool1 = reportedToVecer;
    }

    public boolean isSpecialInvoice() {
        return getSpecialInvoiceType() != null;
    }

    // A null or empty zzString1 means no special type. Otherwise Enum.valueOf is used, which
    // throws IllegalArgumentException for a stored name with no matching constant.
    public SpecialInvoiceType getSpecialInvoiceType() {
        return (zzString1 == null || zzString1.isEmpty()) ? null :
                SpecialInvoiceType.valueOf(zzString1);
    }

    // Stores the constant's name, so the type cannot be null; clearing it goes through zzString1
    // directly.
    public void setSpecialInvoiceType(SpecialInvoiceType specialInvoiceType) {
        this.zzString1 = specialInvoiceType.name();
    }

    // A null zzBool2 counts as false.
    public boolean isCouponRedeemed() {
        return zzBool2 != null && zzBool2;
    }

    public void setCouponRedeemed(boolean couponRedeemed) {
        this.zzBool2 = couponRedeemed;
    }

    public boolean isNewlyCreated() {
        return newlyCreated;
    }

    public void setNewlyCreated(boolean newlyCreated) {
        this.newlyCreated = newlyCreated;
    }

    public boolean isTechnicallyVoided() {
        return technicallyVoided;
    }

    public boolean isExportedToExternalSystem() {
        return ObjectUtils.coalesce(zzLong1, 0L) == 1L;
    }

    // Stores 1 or 0. The exportedToExternalSystem formula field shows the change only after the
    // entity is loaded again.
    public void setExportedToExternalSystem(boolean exportedToExternalSystem) {
        this.zzLong1 = exportedToExternalSystem ? 1L : 0L;
    }

    // The time the eInvoice was sent is stored in zzLong2 as milliseconds. Null means not sent.
    public boolean isEInvoiceSent() {
        return zzLong2 != null;
    }

    // Calling this again overwrites the earlier send time with the current time.
    public void setEInvoiceSent() {
        this.zzLong2 = System.currentTimeMillis();
    }

    // Formats the stored send time with the short date-time format, or returns null when the
    // invoice has not been sent.
    public String getEInvoiceSentDateString() {
        return zzLong2 == null ? null : I18n.i18n(new Date(zzLong2), DateFormatKey.SHORT_DATETIME);
    }
}
