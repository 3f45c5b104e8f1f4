/*
 * Base for order events that move stock between two inventories by keeping a linked inventory
 * transfer; the unique join column lets each transfer belong to at most one event. Subclasses may
 * override where stock comes from and where it goes. Each save rebuilds the transfer from the
 * current order, one line per order line, and saves it before the event itself.
 */
package si.quasara.blagajna.order.data.event;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.Session;

import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.InventoryTransfer;
import si.quasara.blagajna.inventory.data.InventoryTransferLine;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderStatus;

@Entity
public abstract class InventoryTransferOrderEvent extends OrderEvent {

    @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @JoinColumn(unique = true)
    protected InventoryTransfer inventoryTransfer;

    protected InventoryTransferOrderEvent() {
        // for Hibernate
    }

    public InventoryTransferOrderEvent(Order order) {
        super(order);
    }

    protected Inventory getFromInventory() { // this can be overriden in derived classes
        return inventoryTransfer == null ? null : inventoryTransfer.getFrom();
    }

    protected Inventory getToInventory() { // this can be overriden in derived classes
        return inventoryTransfer == null ? null : inventoryTransfer.getTo();
    }

    @Override
    public void save(Session session) {
        // A source is required; the target may be null.
        if (getFromInventory() == null) {
            throw new IllegalStateException("fromInventory is null");
        }
        if (inventoryTransfer == null) {
            inventoryTransfer = new InventoryTransfer(getFromInventory(), getToInventory());
        } else {
            inventoryTransfer.setFrom(getFromInventory());
            inventoryTransfer.setTo(getToInventory());
            // Old lines are dropped so that a resave replaces them rather than appending
            // duplicates.
            inventoryTransfer.getTransferLines().clear();
        }
        inventoryTransfer.setTimestamp(getTimestamp());
        inventoryTransfer.setUser(getUser());
        inventoryTransfer.setDispatcher(getOrder().getVendor());
        inventoryTransfer.setReceiver(getOrder().getDeliveryReceiver());
        if (getOrder().getStatus() != OrderStatus.CANCELLED) {// a cancelled order transfers no lines
            for (OrderLine orderLine : getOrder().getOrderLines()) {
                // Example: an order line of 3 units of one product gives a transfer line of that
                // product type with amount 3.
                inventoryTransfer.getTransferLines().add(new InventoryTransferLine(orderLine.getProductType(), orderLine.getQuantity().getAmount()));
            }
        }
        inventoryTransfer.save(session);
        super.save(session);
    }

    public void cancel() {
        // Empties the transfer's lines but keeps the transfer itself, which must already exist.
        inventoryTransfer.getTransferLines().clear();
    }

    @Override
    public boolean isOrderMustBeOpen() {
        return true;
    }

}
