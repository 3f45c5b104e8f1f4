/*
 * Wraps the event set of one order and enforces that order's rules on every insertion and removal.
 * add may first open the order, then reject amend events on orders that are not open and reject
 * event types that do not fit the sales order type. It silently skips history events when nothing
 * requires them to be recorded. Removal through remove, removeAll or the iterator clears the
 * removed event's back-reference to the order.
 */
package si.quasara.blagajna.order.data;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.order.data.event.AmendEvent;
import si.quasara.blagajna.order.data.event.ConsignmentEvent;
import si.quasara.blagajna.order.data.event.InventoryChangingEvent;
import si.quasara.blagajna.order.data.event.OrderEvent;
import si.quasara.common.collection.IteratorWrapper;

public class OrderEventsSet extends AbstractSetWrapper<OrderEvent>
{
	private Order order;
	
	public OrderEventsSet(Order order, Set<OrderEvent> srcSet)
	{
		super(srcSet);
		this.order = order;
	}

	@Override
	public boolean add(OrderEvent oe)
	{
	    // Runs before the status checks so they see the order after any opening.
	    if (oe.isOrderMustBeOpen()) {
	        order.openIfInitializing();
	    }
	    if (oe instanceof AmendEvent) {
			AmendEvent event = (AmendEvent)oe;
			// Allowed only on OPEN orders, or on INITIALIZING ones when the event itself permits
			// it.
			if (order.getStatus() != OrderStatus.OPEN &&
			    (order.getStatus() != OrderStatus.INITIALIZING ||
			        !event.addToInitializingOrders())) {
				throw new IllegalStateException("Only OPEN orders can have AmendEvents");
			}
		}
		
	    // History events are dropped, returning false, unless the order has an invoice or history
	    // recording is enabled globally.
	    if (oe.isHistoryEvent() && !order.hasInvoice() && 
	        !GlobalSettings.getInstance().isRecordOrderHistory()) {
	        return false;
	    }
	    
		if (order instanceof SalesOrder) {
			SalesOrder salesOrder = (SalesOrder)order;
			// Consignment and reverse sales orders reject any inventory-changing event, and only
			// consignment orders accept consignment events.
			if (oe instanceof InventoryChangingEvent &&
			    (salesOrder.getSalesOrderType() == SalesOrderType.CONSIGNMENT ||
			        salesOrder.getSalesOrderType() == SalesOrderType.REVERSE)) {
				throw new IllegalStateException("Orders of type '" + 
				        salesOrder.getSalesOrderType() + 
				        "' can't have events of type " + oe.getClass());
			}
			if (oe instanceof ConsignmentEvent &&
			    salesOrder.getSalesOrderType() != SalesOrderType.CONSIGNMENT) {
				throw new IllegalStateException("Sales orders can't have consignment events");
			}
		}

		super.add(oe);
		return true;
	}
	
	@Override
	public boolean remove(Object o)
	{
	    if (o instanceof OrderEvent && super.remove(o)) {
	        OrderEvent event = (OrderEvent)o;
	        event.setOrderToNull();
	        return true;
	    }
		return false;
	}
	
	/**
	 * Delegates to remove for each element so that every removed event has its order cleared; the
	 * result is true if at least one element was removed.
	 */
	public boolean removeAll(Collection<?> c)
	{
		boolean listModified = false;
		for (Object o : c) {
			listModified |= remove(o);
		}
		return listModified;
	}

	@Override
	public Iterator<OrderEvent> iterator()
	{
		return new MyIterator(super.iterator());
	}
	
	private class MyIterator extends IteratorWrapper<OrderEvent>
	{
		public MyIterator(Iterator<OrderEvent> iterator)
		{
			super(iterator);
		}

		/**
		 * Captures the current element before the underlying removal, so its order back-reference
		 * can still be cleared afterwards.
		 */
		public void remove()
		{
			OrderEvent orderEvent = getCurrentElement();
			super.remove();
			if (orderEvent != null) {
				orderEvent.setOrderToNull();
			}
		}
	}
}
