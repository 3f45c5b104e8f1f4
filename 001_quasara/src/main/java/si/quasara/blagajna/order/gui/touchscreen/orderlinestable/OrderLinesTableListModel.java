/*
 * Shows the table's own order lines followed by the lines of the attached sub-orders as one list.
 * Indices below the main count map to the main lines, and the rest map into subOrderLines in the
 * order the sub-orders were added. Adding or removing a sub-order with lines fires an interval
 * event that covers just its lines.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderlinestable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import si.quasara.blagajna.common.gui.MutableListModelListImpl;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;

public class OrderLinesTableListModel extends MutableListModelListImpl<OrderLine> {

	private List<Order> subOrders;
	/**
	 * Holds the lines of all sub-orders joined in the order they were added; each order's lines
	 * sit next to each other.
	 */
	private List<OrderLine> subOrderLines;

	public OrderLinesTableListModel(List<OrderLine> orderLineCopies, Collection<Order> subOrders) {
		super(orderLineCopies);
		this.subOrders = new ArrayList<Order>(subOrders.size());
		subOrderLines = new ArrayList<OrderLine>();
		for (Order subOrder : subOrders) {
			addSubOrder(subOrder);
		}
	}

	@Override
	public int indexOf(Object elem) {
		// Main lines are searched first. A match among sub-order lines is shifted by the main
		// count, so with 3 main lines, sub index 1 becomes 4.
		int index = super.indexOf(elem);
		if (index == -1) {
			index = subOrderLines.indexOf(elem);
			if (index != -1) {
				return index + super.getSize();
			}
		}
		return index;
	}

	@Override
	public int getSize() {
		return super.getSize() + subOrderLines.size();
	}

	@Override
	public OrderLine getElementAt(int index) {
		// Returns null for an index past the main lines when there are no sub-order lines.
		return index < super.getSize() ? super.getElementAt(index) : subOrderLines.isEmpty() ? null : subOrderLines.get(index - super.getSize());
	}

	public boolean isSubOrderLine(OrderLine orderLine) {
		return subOrderLines.contains(orderLine);
	}

	public void addSubOrder(Order order) {
		int previousSize = getSize();
		subOrders.add(order);
		subOrderLines.addAll(order.getOrderLines());
		// No event is fired for an order without lines.
		if (getSize() > previousSize) {
			fireIntervalAdded(this, previousSize, getSize() - 1);
		}
	}

	public void removeSubOrder(Order order) {
		if (!order.getOrderLines().isEmpty()) {
			// sub order lines come after the main lines in the model
			int firstIndex = super.getSize() + subOrderLines.indexOf(order.getOrderLines().get(0));
			subOrders.remove(order);
			subOrderLines.removeAll(order.getOrderLines());
			fireIntervalRemoved(this, firstIndex, firstIndex + order.getOrderLines().size() - 1);
		}
	}

	public Collection<Order> getSubOrders() {
		// Returns the model's own list, not a copy.
		return subOrders;
	}
}
