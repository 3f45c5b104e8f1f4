/*
 * Plain in-memory object, not a mapped entity. It groups the preparation lines of one order that
 * go to one preparation point, and records a timestamp that defaults to creation time. Callers add
 * lines through the live set that getLines returns.
 */
package si.quasara.blagajna.order.data.event;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderPreparationPoint;
import si.quasara.blagajna.order.data.PreparationLine;

public class PreparationEvent {

	private Order order;

	private Date timestamp = new Date();

	private OrderPreparationPoint orderPreparationPoint;

	/**
	 * A HashSet, so lines that are equal by PreparationLine equality are kept only once.
	 */
	private Set<PreparationLine> lines = new HashSet<PreparationLine>();

	public PreparationEvent(Order order,
			OrderPreparationPoint orderPreparationPoint) {
		this.order = order;
		this.orderPreparationPoint = orderPreparationPoint;
	}

	public OrderPreparationPoint getOrderPreparationPoint() {
		return orderPreparationPoint;
	}

	public Set<PreparationLine> getLines() {
		return lines;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public Order getOrder() {
		return order;
	}
}
