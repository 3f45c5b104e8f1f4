/*
 * A persisted order document for the goods handed over in one dispatch event of an order. It is
 * built from a DispatchEvent, taking that event's order and timestamp, and keeps its own ordered
 * list of order lines; synchronizeLinesWith copies that list into the event's line set and then
 * recalculates totals. Party, language, service point and sub-order data are read through from the
 * owning order. When Hibernate saves it, onSave gets a number from DISPATCH_DOCUMENT_NUMBERING,
 * and cancel and restore detach and recreate the dispatch event.
 */
package si.quasara.blagajna.order.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

import org.hibernate.Session;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.IndexColumn;
import org.hibernate.type.Type;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.I18nBundle;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.order.data.event.DispatchEvent;
import si.quasara.blagajna.order.printabledocument.PrintableDispatchDocument;
import si.quasara.blagajna.order.printabledocument.PrintableDocument;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.common.UserException;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.data.Language;
import si.quasara.common.data.MgOnSaveInterceptorListener;
import si.quasara.common.hibernate.AdditionalSql;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * The unique index name matches the constraint name of DISPATCH_DOCUMENT_NUMBERING, so
 * findByConstraintName can map a violation of this index back to that numbering.
 */
@Entity
@AdditionalSql({
        "CREATE UNIQUE INDEX dispatch_document_number_unique_idx ON dispatch_documents (number);",
        "CREATE INDEX dispatch_document_timestamp ON dispatch_documents (document_timestamp);"
})
public class DispatchDocument extends OrderDocument implements SalesDocument, PrintableDispatchDocument, MgOnSaveInterceptorListener {

    // The unique join column lets an event belong to at most one dispatch document, and the
    // cascades save, refresh and evict the event together with this document. The field is null
    // after cancel until restore assigns a new event.
    @ManyToOne(fetch = FetchType.EAGER)
    @Cascade({CascadeType.PERSIST, CascadeType.SAVE_UPDATE, CascadeType.REFRESH, CascadeType.EVICT})
    @JoinColumn(unique = true)
    private DispatchEvent dispatchEvent;

    // The lineNumber index column stores the list position, so the order of lines survives a
    // reload; many-to-many means a line can also be referenced by other documents.
    @ManyToMany
    @JoinTable(
            name = "dispatch_document_order_lines",
            joinColumns = @JoinColumn(name = "dispatch_document_id"),
            inverseJoinColumns = @JoinColumn(name = "order_line_id"))
    @IndexColumn(name = "lineNumber", columnDefinition = "smallint")
    private List<OrderLine> orderLines = new ArrayList<OrderLine>();

    @Basic
    private boolean exportedToExternalSystem;

    // No-argument constructor for Hibernate to instantiate the entity.
    protected DispatchDocument() {
    }

    // The event and its order must be non-null; the document timestamp is copied from the event,
    // not taken from the current time.
    public DispatchDocument(DispatchEvent dispatchEvent) {
        super(dispatchEvent.getOrder());
        this.dispatchEvent = dispatchEvent;
        setDocumentTimestamp(dispatchEvent.getTimestamp());
    }

    public String getHumanReadableName() {
        return I18n.i18n("DispatchDocument.Name", "Dispatch Document");
    }

    public String getDocumentTitle() {
        I18nBundle i18n = I18n.getI18nBundle(getOrder().getLanguage());
        return i18n.i18n("DispatchDocument.DocumentTitle", "DISPATCH DOCUMENT");
    }

    public boolean affectsInventory() {
        return true;
    }

    public DocumentType getDocumentType() {
        return DocumentType.DISPATCH_DOCUMENT;
    }

    public Language getLanguage() {
        return getOrder().getLanguage();
    }

    // An empty new set is returned when no order is attached.
    public Set<Order> getSubOrders() {
        if (getOrder() == null) {
            return new HashSet<Order>();
        } else {
            return getOrder().getSubOrders();
        }
    }

    public PrintableDocument getPrintableDocument() {
        return this;
    }

    public String getComment() {
        return null;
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

    public List<OrderLine> getOrderLines() {
        return orderLines;
    }

    // After the superclass move, the document registers itself in the target order's dispatch
    // documents.
    public void moveTo(Order order) {
        super.moveTo(order);
        order.addDispatchDocument(this);
    }

    public Set<ServicePoint> getServicePoints() {
        return getOrder().getServicePoints();
    }

    public Date getTimestamp() {
        return getDocumentTimestamp();
    }

    public DispatchEvent getDispatchEvent() {
        return dispatchEvent;
    }

    // The event is removed from the order and its lines are cleared before the reference is
    // dropped, so getDispatchEvent returns null afterwards.
    public void cancel(String reason) {
        super.cancel(reason);
        getOrder().getEvents().remove(dispatchEvent);
        dispatchEvent.getOrderLines().clear();
        dispatchEvent = null;
    }

    // Restore is refused while the order already has dispatched lines. The order must be a
    // SalesOrder, or the cast fails. A new empty event is created at the document timestamp and
    // linked both ways; it first gets all order lines, and synchronizeLinesWith then replaces them
    // with this document's own lines if they differ.
    public void restore() {
        if (!((SalesOrder) getOrder()).getDispatchedOrderLines().isEmpty()) {
            throw new UserException(
                    I18n.i18n("DispatchDocument.couldNotRestoreBecauseOtherValidDispatchDocumentsExist",
                            "This order has valid dispatch documents. Restore cannot be performed."));
        }

        super.restore();
        dispatchEvent = ((SalesOrder) getOrder()).createAndAddEmptyDispatchEvent(getDocumentTimestamp());
        dispatchEvent.setDispatchDocument(this);
        dispatchEvent.setOrderLines(getOrder().getOrderLines());
        synchronizeLinesWith(dispatchEvent);
    }

    // Returns true when a number was written into the state array, which tells Hibernate the
    // entity state was changed.
    public boolean onSave(Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        return DocumentNumbering.DISPATCH_DOCUMENT_NUMBERING.assignDocumentNumber(
                getSession(),
                state, propertyNames, "number", getNumber(),
                getDocumentTimestamp()
        );
    }

    // The list is turned into a HashSet, so line order and duplicates are ignored in the
    // comparison; the event's set is rewritten only when the contents differ, but totals are
    // recalculated in every case.
    public void synchronizeLinesWith(DispatchEvent event) {
        if (!event.getOrderLines().equals(new HashSet<OrderLine>(getOrderLines()))) {
            CollectionUtils.updateCollection(event.getOrderLines(), getOrderLines());
        }
        recalculateTotals();
    }

    public boolean isPrintableOnPos() {
        return true;
    }

    public boolean arePricesOptional() {
        return true;
    }

    // Returns this document as loaded in the given session.
    public PrintableDocument loadInSession(Session session) {
        return HibernateUtils.loadInSession(session, this);
    }

    public Document getDocument() {
        return this;
    }

    public DispatchDocument getDispatchDocument() {
        return this;
    }

    public boolean isExportedToExternalSystem() {
        return exportedToExternalSystem;
    }

    public void setExportedToExternalSystem(boolean exportedToExternalSystem) {
        this.exportedToExternalSystem = exportedToExternalSystem;
    }
}
