/*
 * Represents a supplier invoice recorded against a purchase order. It keeps its own ordered list
 * of order lines, separate from the order's list. It stores the goods-received, invoice-received
 * and payment-due dates, the supplier's invoice number, payment data, and export flags. Its
 * internal number is assigned on save through the received invoice numbering and checked for
 * uniqueness in setNumber, while checkIfNumberExists checks the supplier's invoice number per
 * vendor. Restore rebuilds the line list from the whole order, and the history-entry methods let
 * the invoice show up in the order's history with a cancelled marker.
 */
package si.quasara.blagajna.order.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.annotations.Formula;
import org.hibernate.annotations.IndexColumn;
import org.hibernate.type.Type;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.I18nBundle;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.order.data.event.OrderHistoryEntry;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.order.printabledocument.PrintableDocument;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.common.identifier.BankAccount;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.BusinessException;
import si.quasara.common.FieldRequiredException;
import si.quasara.common.UserException;
import si.quasara.common.data.MgOnSaveInterceptorListener;
import si.quasara.common.hibernate.AdditionalSql;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18nName;
import si.quasara.common.i18n.I18nNamePlural;
import si.quasara.common.util.DateUtils;

/**
 * The extra SQL adds a database unique index on the internal number, which backs the check in
 * setNumber.
 */
@Entity
@AdditionalSql("CREATE UNIQUE INDEX received_invoice_number_unique_idx ON received_invoices (number);")
@I18nName("Received invoice")
@I18nNamePlural("Received invoices")
public class ReceivedInvoice extends NoEventOrderDocument
        implements MgOnSaveInterceptorListener, PrintableDocument, OrderHistoryEntry {
    /**
     * Both received dates are non-optional columns, and their setters reject null with
     * FieldRequiredException.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Basic(optional = false)
    @I18nName("Goods received date")
    private Date goodsReceivedDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Basic(optional = false)
    @I18nName("Invoice received date")
    private Date invoiceReceivedDate;

    @Temporal(TemporalType.TIMESTAMP)
    @I18nName("Payment due date")
    private Date paymentDueDate;

    public static final int MAX_INVOICE_NUMBER_LENGTH = 50;
    
    /**
     * The supplier's own invoice number, limited to MAX_INVOICE_NUMBER_LENGTH in the setter and
     * checked per vendor by checkIfNumberExists.
     */
    @Column(length = MAX_INVOICE_NUMBER_LENGTH)
    private String invoiceNumber;

    @Embedded
    @I18nName("Payment reference")
    private PaymentReference paymentReference;

    @ManyToOne
    @JoinColumn(name = "bank_account_id")
    private BankAccount bankAccount;

    /**
     * Starts false on every new invoice.
     */
    @Basic
    private boolean exportedToEbank = false;

    /**
     * The join table's lineNumber index column keeps the lines in list order. Lines are shared
     * with the order, not owned.
     */
    @ManyToMany
    @JoinTable(
        name = "received_invoice_order_lines",
        joinColumns = @JoinColumn(name = "invoice_id"),
        inverseJoinColumns = @JoinColumn(name = "order_line_id"))
    @IndexColumn(name = "lineNumber", columnDefinition = "smallint")
    private List<OrderLine> orderLines = new ArrayList<>();

    /**
     * Total paid on the order, computed by the database.
     */
    @Formula("COALESCE((SELECT SUM(p.money_paid_in_order_currency_amount) FROM payments p WHERE p.order_id = order_id), 0)")
    private java.math.BigDecimal paidTotalAmount;
    
    protected ReceivedInvoice() {
    }

    public ReceivedInvoice(PurchaseOrder order, Collection<OrderLine> orderLines) {
        super(order);
        // The assert fires only when assertions are enabled; otherwise an empty collection is
        // accepted silently.
        assert !orderLines.isEmpty();
        getOrderLines().addAll(orderLines);
    }

    public String getHumanReadableName() {
        return I18n.i18n("ReceivedInvoice.Name", "Received Invoice");
    }
    
    @Override
    public String getDocumentTitle() {
        final I18nBundle i18n = I18n.getI18nBundle(getOrder().getLanguage());
        // When the default party reports isMNZ, a different localized key is used for the title.
        if(Party.defaultParty().isMNZ()) {
            return i18n.i18n("ReceivedInvoice.DocumentTitle.Mnz", "Received dispatch document");
        } else {
            return i18n.i18n("ReceivedInvoice.DocumentTitle", "Received invoice");
        }
    }

    public DocumentType getType() {
        return DocumentType.RECEIVED_INVOICE;
    }

    @Override
    public List<OrderLine> getOrderLines() {
        // This invoice's own selection of lines, not the order's list, so it can cover part of an
        // order or lines from sub-orders.
        return orderLines;
    }

    @Override
    public void setDocumentTimestamp(final Date documentTimestamp) {
        // A null timestamp is rejected here because numbering and getPaymentDueDays depend on it.
        if(documentTimestamp == null) {
            throw new FieldRequiredException(ReceivedInvoice.class, "documentTimestamp");
        }
        super.setDocumentTimestamp(documentTimestamp);
    }

    public Date getGoodsReceivedDate() {
        return goodsReceivedDate;
    }

    public void setGoodsReceivedDate(final Date goodsReceivedDate) {
        if(goodsReceivedDate == null) {
            throw new FieldRequiredException(ReceivedInvoice.class, "goodsReceivedDate");
        }
        this.goodsReceivedDate = goodsReceivedDate;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        // A 50-character number is accepted and a 51-character one is rejected; null passes.
        if (invoiceNumber != null && invoiceNumber.length() > MAX_INVOICE_NUMBER_LENGTH) {
            throw new BusinessException(I18n.i18n("ReceivedInvoice.InvoiceNumberTooLong", "Invoice number may contain only up to {0} characters", MAX_INVOICE_NUMBER_LENGTH), this.getClass(), "invoiceNumber");
        }
        this.invoiceNumber = invoiceNumber;
    }

    public PaymentReference getPaymentReference() {
        return paymentReference;
    }

    public void setPaymentReference(PaymentReference paymentReference) {
        this.paymentReference = paymentReference;
    }

    /**
     * Na kateri datum moramo plačati.
     */
    public Date getPaymentDueDate() {
        return paymentDueDate;
    }

    public void setPaymentDueDate(Date paymentDueDate) {
        this.paymentDueDate = paymentDueDate;
    }

    /**
     * Na pod koliko dni se glasi plačilni pogoj.
     * @return pod koliko dni se glasi plačilni pogoj.
     */
    public int getPaymentDueDays() {
        // Returns 0 when either date is missing; otherwise the count comes from
        // DateUtils.getDaysDiff between the document timestamp and the due date.
        return ((getDocumentTimestamp() != null) && (getPaymentDueDate()) != null) ?
                DateUtils.getDaysDiff(getDocumentTimestamp(), getPaymentDueDate()) :
                0;
    }

    public Date getInvoiceReceivedDate() {
        return invoiceReceivedDate;
    }

    public void setInvoiceReceivedDate(final Date invoiceReceivedDate) {
        if(invoiceReceivedDate == null) {
            throw new FieldRequiredException(ReceivedInvoice.class, "invoiceReceivedDate");
        }
        this.invoiceReceivedDate = invoiceReceivedDate;
    }

    public BankAccount getBankAccount() {
        return bankAccount;
    }

    public void setBankAccount(BankAccount bankAccount) {
        this.bankAccount = bankAccount;
    }



    @Override
    public boolean onSave(Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        // Delegates to the received invoice numbering, which writes the number into the Hibernate
        // state array under "number"; the returned flag reports whether state changed.
        return DocumentNumbering.RECEIVED_INVOICE_NUMBERING.assignDocumentNumber(getSession(), state, propertyNames, "number", getNumber(), getDocumentTimestamp());
    }

    @Override
    public void setNumber(DocumentNumber number) {
        final org.hibernate.Session session = HibernateUtils.createSession();
        try {
            // Counts other received invoices with the same number in a separate session, excluding
            // this invoice's id once it is persistent, so re-setting its current number passes.
            // The message includes the clashing number.
            long count = (Long) session.createQuery("SELECT COUNT(number) FROM ReceivedInvoice WHERE number = :number" + ((HibernateUtils.isPersistent(this)) ? (" AND id != " + getId()) : ""))
                    .setString("number", String.valueOf(number))
                    .uniqueResult();
            if(count != 0) {
                throw new BusinessException(I18n.i18n("ReceivedInvoice.NumberAlreadyExists", "Received invoice with the number {0} already exists", number), ReceivedInvoice.class, "number");
            }
        } finally {
            // The session is closed in finally, so it is also released when the duplicate
            // exception is thrown.
            session.close();
        }
        super.setNumber(number);
    }

    @Override
    public void save(org.hibernate.Session session) {
        super.save(session);
    }

    public boolean isExportedToEbank() {
        return exportedToEbank;
    }

    public void setExportedToEbank(boolean exportedToEbank) {
        this.exportedToEbank = exportedToEbank;
    }

    public boolean isExportedToAccounting() {
        // The exported-to-accounting flag is kept in the inherited field zzBool1.
        return zzBool1;
    }

    public void setExportedToAccounting(boolean exportedToAccounting) {
        this.zzBool1 = exportedToAccounting;
    }

    /**
     * Removes order lines that belong to given order, or to no order, from this received invoice.
     * @param order Remove order-lines belonging to this order.
     */
    public void removeOrderLines(Order order) {
        // Removal goes through the iterator so the list can be changed while it is traversed
        // without a ConcurrentModificationException.
        final Iterator<OrderLine> iterator = orderLines.iterator();
        while (iterator.hasNext()) {
            final OrderLine orderLine = iterator.next();
            if((orderLine.getOrder() == null) ||
               (orderLine.getOrder().equals(order))) {
                iterator.remove();
            }
        }
    }

    public List<ReceiptDocument> getReceiptDocuments() {
        final List<ReceiptDocument> list = new ArrayList<>();
        // Collects the receipts of this invoice's order, then those of each order returned by
        // getSubOrders; the sub-orders' own sub-orders are not walked here.
        list.addAll(getOrder().getReceiptDocuments());
        for(Order subOrder : getOrder().getSubOrders()) {
            list.addAll(subOrder.getReceiptDocuments());
        }
        return list;
    }

    @Override
    public void restore() {
        // Restore is refused while the order already has a valid invoice.
        if(getOrder().getValidInvoice() != null) {
            throw new UserException(I18n.i18n("Invoice.couldNotRestoreBecauseValidInvoice", "This order already contains valid invoice. Restore could not be done."));
        }
        super.restore();
        // After the superclass restore, the line list is replaced with every line from
        // getAllOrderLines, so any earlier selection of lines is lost.
        orderLines.clear();
        orderLines.addAll(getOrder().getAllOrderLines());
    }

    public static void checkIfNumberExists(ReceivedInvoice invoice, String invoiceNumber, final PartySummary vendor) {
        // Null and empty supplier numbers skip the check, so several invoices may leave the number
        // blank.
        if((invoiceNumber == null) || (invoiceNumber.isEmpty())) {
            // empty invoice numbers are allowed
            return;
        }
        // Without a vendor no check is made at all.
        if(vendor != null) {
            // check vendor invoice number
            final Session session = HibernateUtils.createSession();
            try {
                // Matches on the supplier invoice number and the vendor party of the invoice's
                // order, so the same number from two different vendors does not clash.
                Query query = session.createQuery("SELECT ri.id, ri.documentTimestamp FROM ReceivedInvoice ri JOIN ri.order o JOIN o.vendorParty vp WHERE ri.invoiceNumber = :invoiceNumber AND vp = :vendorId");
                query.setParameter("invoiceNumber", invoiceNumber);
                query.setParameter("vendorId", vendor.getParty());
                final Iterator iterator = query.iterate();
                if(iterator.hasNext()) {
                    final Object[] row = (Object[]) iterator.next();
                    final Long existingReceivedInvoiceId = (Long) row[0];
                    final Date existingReceivedInvoiceDate = (Date) row[1];
                    // A null invoice means a new one, so any match is a clash. When editing, a
                    // first row that is the invoice itself is not a clash; for example, invoice 7
                    // keeping its own number finds row 7 and passes.
                    if((invoice == null) || (!existingReceivedInvoiceId.equals(invoice.getId()))) {
                        // exists!
                        throw new InvoiceNumberForVendorExistsException(I18n.i18n("ReceivedInvoice.InvoiceNumberFromVendorExists", "Invoice number from this vendor already exists."),
                                                                        existingReceivedInvoiceDate);
                    }
                }
            } finally {
                session.close();
            }
        }
    }

    @Override
    public boolean isPrintableOnPos() {
        return false;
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
    public DocumentType getDocumentType() {
        return DocumentType.RECEIVED_INVOICE;
    }

    @Override
    public Date getHistoryEntryTimestamp() {
        // The history position comes from the inherited event timestamp, not from the document
        // timestamp.
        return getEventTimestamp();
    }

    @Override
    public String getHumanReadableHistoryEntryType() {
        // The label reads like "Invoice Event: " followed by the number, with the localized
        // cancelled marker appended only for cancelled invoices.
        String extra = "";
        if(isCancelled()) {
            extra += " " + I18n.i18n("ReceiveInvoiceEvent.StatusCancelled", "[Cancelled]");
        }
        return I18n.i18n("ReceiveInvoiceEvent.NameForInvoice", "Invoice Event") + ": " + getNumber() + extra;
    }
}
