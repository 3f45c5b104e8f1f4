/*
 * Shared mapped base for order events that mark a change in an order's lifecycle, such as opening;
 * it adds no state or columns.
 */
package si.quasara.blagajna.order.data.event;

import javax.persistence.MappedSuperclass;

import si.quasara.blagajna.order.data.Order;

@MappedSuperclass
public abstract class LifeCycleEvent extends OrderEvent {

	protected LifeCycleEvent() {
		super();
	}

	protected LifeCycleEvent(Order order) {
		super(order);
	}
}
