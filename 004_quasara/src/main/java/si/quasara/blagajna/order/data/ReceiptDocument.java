/*
 * Models the receipt of goods on an order as a persistent document tied one-to-one to a receipt
 * event, which supplies the order and the document timestamp. Its line list is the whole order's
 * list. Its title depends on the sign of the order's discounted gross total. A number is assigned
 * on save through the receipt document numbering, and setNumber first checks that no other receipt
 * document already uses it. Cancel detaches the event and restore rebuilds it, so after either
 * call the document and the order's events agree.
 */
package si.quasara.blagajna.order.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.OneToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.Session;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.type.Type;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.I18nBundle;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.order.data.event.ReceiptEvent;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.order.printabledocument.PrintableDocument;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.SupplierPriceList;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.BusinessException;
import si.quasara.common.FieldRequiredException;
import si.quasara.common.UserException;
import si.quasara.common.data.MgOnSaveInterceptorListener;
import si.quasara.common.hibernate.AdditionalSql;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18nName;
import si.quasara.common.i18n.I18nNamePlural;

/**
 * The extra SQL adds a database unique index on number, which backs the in-memory duplicate check
 * done in setNumber.
 */
@Entity
@AdditionalSql("CREATE UNIQUE INDEX receipt_document_number_unique_idx ON receipt_documents (number);")
@I18nName("Receipt document")
@I18nNamePlural("Receipt documents")
public class ReceiptDocument extends OrderDocument implements PrintableDocument, MgOnSaveInterceptorListener {
    /**
     * Date of the supplier's dispatch document.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date dispatchDocumentDate;

    /**
     * Used both as the column length and in setDispatchDocumentNumber, so a 50-character value is
     * accepted and a 51-character one is rejected with a BusinessException before it reaches the
     * database.
     */
    public static final int MAX_DISPATCH_DOCUMENT_NUMBER_LENGTH = 50;
    
    @Column(length = MAX_DISPATCH_DOCUMENT_NUMBER_LENGTH)
    private String dispatchDocumentNumber;

    /**
     * Inverse side of the one-to-one: the event holds the link through its receiptDocument
     * property, which is why restore calls setReceiptDocument on the new event. Null after cancel.
     */
    @OneToOne(mappedBy = "receiptDocument")
    @Cascade({CascadeType.PERSIST, CascadeType.SAVE_UPDATE, CascadeType.REFRESH, CascadeType.EVICT})
    private ReceiptEvent receiptEvent;

    protected ReceiptDocument() {
    }

    public ReceiptDocument(ReceiptEvent receiptEvent) {
        // The event must be non-null and carry a timestamp, because the overridden
        // setDocumentTimestamp below rejects null with FieldRequiredException.
        super(receiptEvent.getOrder());
        this.receiptEvent = receiptEvent;
        setDocumentTimestamp(receiptEvent.getTimestamp());
    }

    public ReceiptEvent getReceiptEvent() {
        return receiptEvent;
    }
    
    public String getHumanReadableName() {
        return I18n.i18n("ReceiptDocument.Name", "Receipt Document");
    }
    
    @Override
    public String getDocumentTitle() {
        final I18nBundle i18n = I18n.getI18nBundle(getOrder().getLanguage());
        // A negative total yields the debit-style title: a fixed literal when the default party
        // reports isMNZ, otherwise a localized text. A total of zero or more yields the ordinary
        // receipt title.
        if(getOrder().getGrossTotalWithBothDiscounts().isNegative()) {
            if(Party.defaultParty().isMNZ())
                return "Dobropis";
            else
                return i18n.i18n("ReceiptDocument.DebitDocumentTitle", "Debit document");
        } else {
            return i18n.i18n("ReceiptDocument.DocumentTitle", "Receipt document");
        }
    }
    
    public DocumentType getType() {
        return DocumentType.RECEIPT_DOCUMENT;
    }

    @Override
    public List<OrderLine> getOrderLines() {
        // Returns every line of the order rather than a subset.
        return getOrder().getOrderLines();
    }
    
    /**
     * Get order lines whose net unit price differs from the supplier contract price.
     * Lines without a contract price are ignored.
     */
    public List<OrderLine> getOrderLinesWithIncorrectPrices() {
        // With no supplier price list there is nothing to compare against, so an immutable empty
        // list is returned.
        final SupplierPriceList supplierPriceList = getOrder().getSupplierPriceList();
        if(supplierPriceList == null) {
            return Collections.emptyList();
        }
        final List<OrderLine> list = new ArrayList<>();
        for(OrderLine orderLine : getOrderLines()) {
            final Money contractPrice = orderLine.getContractPrice(supplierPriceList);
            if(contractPrice == null) {
                // not in contract, ignore
                continue;
            }
            // Both prices are rounded to calculation precision before comparing, so differences
            // that disappear after rounding are not reported.
            if(!contractPrice.roundToCalculation().equals(orderLine.getNetUnitPriceRoundedToCalculation())) {
                list.add(orderLine);
            }
        }
        return list;
    }

    public String getDispatchDocumentNumber() {
        return dispatchDocumentNumber;
    }

    public void setDispatchDocumentNumber(String dispatchDocumentNumber) {
        if (dispatchDocumentNumber != null && dispatchDocumentNumber.length() > MAX_DISPATCH_DOCUMENT_NUMBER_LENGTH) {
            throw new BusinessException(I18n.i18n("ReceiptDocument.DispatchDocumentNumberTooLong", "Dispatch document number may contain only up to {0} characters", MAX_DISPATCH_DOCUMENT_NUMBER_LENGTH), this.getClass(), "dispatchDocumentNumber");
        }
        this.dispatchDocumentNumber = dispatchDocumentNumber;
    }

    public Date getDispatchDocumentDate() {
        return dispatchDocumentDate;
    }

    public void setDispatchDocumentDate(Date dispatchDocumentDate) {
        this.dispatchDocumentDate = dispatchDocumentDate;
    }

    @Override
    public boolean onSave(Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        // Delegates to the receipt document numbering, which writes the number into the Hibernate
        // state array under the property "number". The returned flag tells the save interceptor
        // whether that state was changed.
        return DocumentNumbering.RECEIPT_DOCUMENT_NUMBERING.assignDocumentNumber(getSession(), state, propertyNames, "number", getNumber(), getDocumentTimestamp());
    }

    @Override
    public void setNumber(DocumentNumber number) {
        final org.hibernate.Session session = HibernateUtils.createSession();
        try {
            // Uses a separate short-lived session. When this document is already persistent its
            // own id is excluded, so setting a document's current number again passes. The number
            // is compared in its String.valueOf form.
            long count = (Long) session.createQuery("SELECT COUNT(number) FROM ReceiptDocument WHERE number = :number" + ((HibernateUtils.isPersistent(this)) ? (" AND id != " + getId()) : ""))
                    .setString("number", String.valueOf(number))
                    .uniqueResult();
            if(count != 0) {
                throw new BusinessException(I18n.i18n("ReceiptDocument.ReceiptNumberAlreadyExists", "Receipt document with this number already exists"), ReceiptDocument.class, "number");
            }
        } finally {
            // The session is closed in finally, so it is also released when the duplicate
            // exception is thrown.
            session.close();
        }
        super.setNumber(number);
    }

    @Override
    public void setDocumentTimestamp(final Date documentTimestamp) {
        if(documentTimestamp == null) {
            throw new FieldRequiredException(ReceiptDocument.class, "documentTimestamp");
        }
        super.setDocumentTimestamp(documentTimestamp);
    }
    
    @Override
    public void delete(org.hibernate.Session session) {
        // when we remove a receipt document, we must also remove the event
        if(getReceiptEvent() != null) {
            // The event is deleted before the document itself; a cancelled document has no event
            // and skips this step.
            getReceiptEvent().delete(session);
        }
        super.delete(session);
    }

    @Override
    public void cancel(String reason) {
        // The superclass cancels first, then the event is removed from the order's events and its
        // line list is emptied. The reference is then dropped, so getReceiptEvent returns null
        // afterwards.
        super.cancel(reason);
        getOrder().getEvents().remove(receiptEvent);
        // detach the order lines from the event
        receiptEvent.getOrderLines().clear();
        receiptEvent = null;
    }

    @Override
    public boolean affectsInventory() {
        return true;
    }

    @Override
    public void restore() {
        // Restore is refused while the purchase order still has received lines from other valid
        // receipts. The order must be a PurchaseOrder for this cast to succeed.
        if(!(((PurchaseOrder)getOrder()).getReceivedOrderLines().isEmpty())) {
            throw new UserException(I18n.i18n("ReceiptDocument.couldNotRestoreBecauseOtherValidReceiptDocumentsExist", "This order has valid receipt documents. Restore cannot be performed."));
        }
        super.restore();
        // Reverses cancel: a fresh empty event at the document timestamp is linked back to this
        // document and given all of the order's lines.
        receiptEvent = ((PurchaseOrder)getOrder()).createAndAddEmptyReceiptEvent(getDocumentTimestamp());
        receiptEvent.setReceiptDocument(this);
        receiptEvent.setOrderLines(getOrder().getOrderLines());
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
        return DocumentType.RECEIPT_DOCUMENT;
    }
}
