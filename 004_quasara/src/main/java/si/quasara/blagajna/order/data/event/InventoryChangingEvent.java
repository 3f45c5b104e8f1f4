/*
 * Base for order events that change inventory, holding the set of order lines each such event
 * covers; OrderLine's inventoryChangingEvent field owns that link. When an order's lines are
 * replaced by new versions, the event maps its current lines to their replacements through the
 * order's line collection. It then either checks whether any survive or rewrites its set to match.
 * Events of this kind require the order to be open.
 */
package si.quasara.blagajna.order.data.event;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.OneToMany;

import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.user.data.User;

@Entity
public abstract class InventoryChangingEvent extends OrderEvent {

    /**
     * Read this only through getOrderLines, which wraps it with the inherited bidirectional
     * helper.
     */
    @OneToMany(mappedBy = "inventoryChangingEvent")
    private Set<OrderLine> orderLines = new HashSet<OrderLine>();

    protected InventoryChangingEvent() {
        // for Hibernate
    }

    public InventoryChangingEvent(Order order, User user, Workstation workstation) {
        super(order, user, workstation);
    }

    public boolean willBeEmptyAfterLinesAreReplaced() {
        // Returns false on the first line that has a replacement; a set that is empty or whose
        // lines all map to null yields true.
        final Map<OrderLine, OrderLine> oldToNewOrderLineMap = getOldToNewOrderLineMap();
        for (OrderLine orderLine : getOrderLines()) {
            final OrderLine newOrderLine = oldToNewOrderLineMap.get(orderLine);
            if (newOrderLine != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces the event's order lines with their new versions and drops lines without one;
     * if addNewLines is set, also adds order lines that have no original order line.
     */
    public void replaceOldOrderLinesWithNewOrderLinesAndDeleteDeletedLines(boolean addNewLines) {
        // Built before the loops, so it still keys the old lines after they leave the set.
        // Example: lines {A, B} with A mapped to A2 and B mapped to null end as {A2}; a line
        // mapped to itself stays.
        final Map<OrderLine, OrderLine> oldToNewOrderLineMap = getOldToNewOrderLineMap();
        for (Iterator<OrderLine> iterator = getOrderLines().iterator(); iterator.hasNext();) {
            final OrderLine orderLine = iterator.next();
            final OrderLine newOrderLine = oldToNewOrderLineMap.get(orderLine);
            if (newOrderLine != null && newOrderLine.equals(orderLine)) {
                continue;
            }
            iterator.remove();
            // Removal through the wrapped set is expected to clear the line's back reference.
            assert orderLine.getInventoryChangingEvent() == null;
        }
        for (Map.Entry<OrderLine, OrderLine> entry : oldToNewOrderLineMap.entrySet()) {
            final OrderLine oldOrderLine = entry.getKey();
            final OrderLine newOrderLine = entry.getValue();
            if (newOrderLine != null && !oldOrderLine.equals(newOrderLine)) {
                getOrderLines().add(newOrderLine);
            }
        }
        if (addNewLines) {
            final Set<OrderLine> newOrderLines = new HashSet<>(getOrder().getOrderLines());
            for (OrderLine orderLine : newOrderLines) {
                if (orderLine.getOriginalOrderLine() != null) {
                    continue;
                }
                if (getOrderLines().contains(orderLine)) {
                    continue;
                }
                getOrderLines().add(orderLine);
            }
        }
    }

    private Map<OrderLine, OrderLine> getOldToNewOrderLineMap() {
        return getOrder().getOrderLines().getOldToNewOrderLineMap(getOrderLines());
    }

    public Set<OrderLine> getOrderLines() {
        return getOneToManyBiDirAwareSet(orderLines, "orderLines", "inventoryChangingEvent");
    }

    @Override
    public boolean isOrderMustBeOpen() {
        return true;
    }

}
