/*
 * Persists a dispatch document issued for one DispatchEvent, taking the event's order and
 * timestamp when it is created. Most printable data (language, parties, variant, service points)
 * is read live from the order. The document's order lines are its own indexed copy, and
 * synchronizeLinesWith keeps that copy in step with the event. Cancelling detaches and empties the
 * event, and restoring rebuilds an event from all of the order's lines. The document number is
 * assigned at save time through the dispatch numbering sequence.
 */
package si.quasara.blagajna.order.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
 * The unique index makes the database reject two dispatch documents with the same number; the
 * second index serves lookups by document time.
 */
@AdditionalSql({
  "CREATE UNIQUE INDEX dispatch_document_number_unique_idx ON dispatch_documents (number);",
  "CREATE INDEX dispatch_document_timestamp ON dispatch_documents (document_timestamp);" })
@Entity
public class DispatchDocument extends OrderDocument implements SalesDocument,
    PrintableDispatchDocument, MgOnSaveInterceptorListener {

  // The unique join column allows at most one document per event, and the cascades save and
  // refresh the event together with the document.
  @ManyToOne(fetch = FetchType.EAGER)
  @Cascade({ CascadeType.PERSIST, CascadeType.SAVE_UPDATE, CascadeType.REFRESH,
      CascadeType.EVICT })
  @JoinColumn(unique = true)
  private DispatchEvent dispatchEvent;

  // Many-to-many, so one order line can appear on several documents; the lineNumber index column
  // preserves the list order in the join table.
  @ManyToMany
  @JoinTable(name = "dispatch_document_order_lines",
      joinColumns = @JoinColumn(name = "dispatch_document_id"),
      inverseJoinColumns = @JoinColumn(name = "order_line_id"))
  @IndexColumn(name = "lineNumber", columnDefinition = "smallint")
  private List<OrderLine> orderLines = new ArrayList<OrderLine>();

  /**
   * For hibernate.
  */
  protected DispatchDocument() {
  }

  // dispatchEvent must be non-null, because its order and timestamp are read immediately.
  public DispatchDocument(DispatchEvent dispatchEvent) {
    super(dispatchEvent.getOrder());
    this.dispatchEvent = dispatchEvent;
    setDocumentTimestamp(dispatchEvent.getTimestamp());
  }

  public String getHumanReadableName() {
    return I18n.i18n("DispatchDocument.Name", "Dispatch Document");
  }

  @Override
  public String getDocumentTitle() {
    I18nBundle i18n = I18n.getI18nBundle(getOrder().getLanguage());
    return i18n.i18n("DispatchDocument.DocumentTitle", "DISPATCH DOCUMENT");
  }

  @Override
  public boolean affectsInventory() {
    return true;
  }

  @Override
  public DocumentType getDocumentType() {
    return DocumentType.DISPATCH_DOCUMENT;
  }

  @Override
  public Language getLanguage() {
    return getOrder().getLanguage();
  }

  @Override
  public Set<Order> getSubOrders() {
    // Returns a fresh empty set while no order is attached; the other delegating getters call the
    // order directly.
    if (getOrder() == null) {
      return new HashSet<Order>();
    } else {
      return getOrder().getSubOrders();
    }
  }

  @Override
  public OrderVariant getVariant() {
    return getOrder().getVariant();
  }

  @Override
  public PrintableDocument getPrintableDocument() {
    return this;
  }

  @Override
  public String getComment() {
    return null;
  }

  @Override
  public PartySummary getPurchaser() {
    return getOrder().getPurchaser();
  }

  @Override
  public PartySummary getDeliveryReceiver() {
    return getOrder().getDeliveryReceiver();
  }

  @Override
  public PartySummary getSalesAgent() {
    return getOrder().getSalesAgent();
  }

  @Override
  public List<OrderLine> getOrderLines() {
    return orderLines;
  }

  @Override
  public void moveTo(Order order) {
    super.moveTo(order);
    // After the base move, the document also registers itself among the target order's dispatch
    // documents.
    order.addDispatchDocument(this);
  }

  @Override
  public Set<ServicePoint> getServicePoints() {
    return getOrder().getServicePoints();
  }

  @Override
  public Date getTimestamp() {
    return getDocumentTimestamp();
  }

  public DispatchEvent getDispatchEvent() {
    return dispatchEvent;
  }

  @Override
  public void cancel(String reason) {
    super.cancel(reason);

    // when the dispatch document is cancelled, the corresponding dispatch event gets erased.
    getOrder().getEvents().remove(dispatchEvent);
    // After cancellation the event's lines are cleared and the reference is dropped, so
    // getDispatchEvent returns null until restore runs.
    dispatchEvent.getOrderLines().clear();
    dispatchEvent = null;
  }

  @Override
  public void restore() {
    // Restore is refused while the order has any dispatched lines; the cast requires the order to
    // be a SalesOrder.
    if (!((SalesOrder) getOrder()).getDispatchedOrderLines().isEmpty()) {
      throw new UserException(I18n.i18n(
          "DispatchDocument.couldNotRestoreBecauseOtherValidDispatchDocumentsExist",
          "This order has valid dispatch documents. Restore cannot be performed."));
    }

    super.restore();
    // A fresh empty event is created at the document's own timestamp, linked back to this
    // document, given all of the order's lines, and then mirrored into this document.
    dispatchEvent = ((SalesOrder) getOrder()).createAndAddEmptyDispatchEvent(getDocumentTimestamp());
    dispatchEvent.setDispatchDocument(this);
    dispatchEvent.setOrderLines(getOrder().getOrderLines());
    // the recreated dispatch event gets all order lines of the order
    synchronizeLinesWith(dispatchEvent);
  }

  @Override
  public boolean onSave(Serializable id, Object[] state, String[] propertyNames, Type[] types) {
    // Writes the next dispatch number into the "number" entry of Hibernate's state array; under
    // the interceptor contract, the return value tells Hibernate whether that state was changed.
    return DocumentNumbering.DISPATCH_DOCUMENT_NUMBERING
      .assignDocumentNumber(getSession(), state, propertyNames, "number", getNumber(),
        getDocumentTimestamp());
  }

  /**
   * Updates the order lines of this document to match those of the given {@link DispatchEvent}
   * when they differ, then recalculates the totals.
  */
  public void synchronizeLinesWith(DispatchEvent event) {
    // Compares as sets, so line order and duplicates in the document list are ignored; the lines
    // are copied only when membership differs, while totals are recalculated on every call.
    if (!event.getOrderLines().equals(new HashSet<OrderLine>(getOrderLines()))) {
      CollectionUtils.updateCollection(event.getOrderLines(), getOrderLines());
    }
    recalculateTotals();
  }

  @Override
  public boolean isPrintableOnPos() {
    return true;
  }

  @Override
  public boolean arePricesOptional() {
    return true;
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
  public DispatchDocument getDispatchDocument() {
    return this;
  }

}
