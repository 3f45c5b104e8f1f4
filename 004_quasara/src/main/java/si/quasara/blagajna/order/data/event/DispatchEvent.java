/*
 * Dispatches a set of an order's lines, optionally linked to a dispatch document that shares the
 * event's timestamp. Lines are added, replaced or removed through methods that refuse lines
 * already assigned to an inventory-changing event, and addOrderLines also refuses lines not on the
 * order. The display name and document timestamp draw on the dispatch document when one exists.
 * delete detaches the event from its lines and from its order.
 */
package si.quasara.blagajna.order.data.event;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.OneToOne;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.user.data.User;

@Entity
public class DispatchEvent extends InventoryChangingEvent implements SalesDocumentEvent {

    @Basic
    private String shippingInstructions = "";

    /**
     * The dispatch document's dispatchEvent field owns the link; persist, save-update, refresh and
     * evict cascade from this side.
     */
    @OneToOne(mappedBy = "dispatchEvent")
    @Cascade({CascadeType.PERSIST, CascadeType.SAVE_UPDATE, CascadeType.REFRESH, CascadeType.EVICT})
    private DispatchDocument dispatchDocument;

    protected DispatchEvent() {
        // for Hibernate
    }

    public DispatchEvent(Date timestamp, Order order, String shippingInstructions) {
        // Leaves user and workstation null.
        this(timestamp, order, null, shippingInstructions, null);
    }

    public DispatchEvent(Date timestamp, Order order, User user, String shippingInstructions, Workstation workstation) {
        super(order, user, workstation);
        // Runs before any document is attached, so only the base timestamp is set here.
        setTimestamp(timestamp);
        setShippingInstructions(shippingInstructions);
    }

    @Override
    public String getHumanReadableOrderEventType() {
        String name = I18n.i18n("DispatchEvent.Name", "Dispatch Event");
        // With a document named 'Delivery Note' numbered 7, the fallback label becomes 'Dispatch
        // Event, delivery note: 7'.
        if (dispatchDocument != null) {
            name += ", " + dispatchDocument.getHumanReadableName().toLowerCase() + ": " + dispatchDocument.getNumber();
        }
        return name;
    }

    public String getShippingInstructions() {
        return shippingInstructions;
    }

    public void setShippingInstructions(String shippingInstructions) {
        this.shippingInstructions = shippingInstructions;
    }

    public DispatchDocument getDispatchDocument() {
        return dispatchDocument;
    }

    public void setDispatchDocument(DispatchDocument dispatchDocument) {
        this.dispatchDocument = dispatchDocument;
    }

    @Override
    public Document getDocument() {
        return getDispatchDocument();
    }

    @Override
    public DocumentType getDocumentType() {
        return DocumentType.DISPATCH_DOCUMENT;
    }

    public Date getDocumentTimestamp() {
        // Falls back to the event's own timestamp while no document is attached.
        return dispatchDocument == null ? getTimestamp() : dispatchDocument.getDocumentTimestamp();
    }

    @Override
    public void setTimestamp(Date timestamp) {
        super.setTimestamp(timestamp);
        // Keeps the document's timestamp in step with the event's timestamp.
        if (getDispatchDocument() != null) {
            getDispatchDocument().setDocumentTimestamp(timestamp);
        }
    }

    public void addOrderLines(Collection<OrderLine> orderLinesToDispatch) {
        // Every line is checked before any is added, so a failure leaves the set unchanged. A line
        // whose event reference is set fails even if that event is this one.
        for (OrderLine orderLine : orderLinesToDispatch) {
            if (!getOrder().getOrderLines().contains(orderLine)) {
                throw new RuntimeException("order does not contain the orderline you want to dispatch: " + orderLine);
            }
            if (orderLine.getInventoryChangingEvent() != null) {
                throw new RuntimeException("orderLine " + orderLine.getId() + " has already been dispatched in " + orderLine.getInventoryChangingEvent());
            }
        }
        getOrderLines().addAll(orderLinesToDispatch);
    }

    public void removeOrderLine(OrderLine orderLine) {
        getOrderLines().remove(orderLine);
    }

    /**
     * Example: current {A, B}, given {B, C}: A is removed, B is kept without a check, and C is
     * checked and then added. A failing check in the second loop leaves the removals already made.
     */
    public void setOrderLines(Collection<OrderLine> orderLines) {
        Set<OrderLine> retainedOrderLines = new HashSet<>();
        for (Iterator<OrderLine> iterator = getOrderLines().iterator(); iterator.hasNext();) {
            OrderLine dispatchLine = iterator.next();
            if (orderLines.contains(dispatchLine)) {
                retainedOrderLines.add(dispatchLine);
            } else {
                iterator.remove();
            }
        }
        for (OrderLine orderLine : orderLines) {
            if (!retainedOrderLines.contains(orderLine)) {
                if (orderLine.getInventoryChangingEvent() != null) {
                    throw new RuntimeException("orderLine " + orderLine.getId() + " has already been dispatched in " + orderLine.getInventoryChangingEvent());
                }
                getOrderLines().add(orderLine);
            }
        }
    }

    @Override
    public void documentPrinted() {
        // Requires an attached dispatch document.
        getDispatchDocument().documentPrinted();
    }

    public boolean hasDispatchDocument() {
        return (getDispatchDocument() != null);
    }

    @Override
    public boolean isPrintableOnPos() {
        return true;
    }

    public void delete() {
        // Order matters: the order is needed to drop this event from its events, so the link to it
        // is cleared last.
        getOrderLines().clear();
        getOrder().getEvents().remove(this);
        this.setOrderToNull();
    }

}
