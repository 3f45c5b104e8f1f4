/*
 * Presents the table's own order lines, followed by the lines of attached sub-orders, as one Swing
 * list model. Indices below the superclass size go to the main lines. Higher indices map into the
 * sub-order lines, in the order the sub-orders were added.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderlinestable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import si.quasara.blagajna.common.gui.MutableListModelListImpl;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;

public class OrderLinesTableListModel extends MutableListModelListImpl {

	private List<Order> subOrders;
	private List<OrderLine> subOrderLines;
				
	public OrderLinesTableListModel(List<OrderLine> orderLineCopies, Collection<Order> subOrders) {
		super(orderLineCopies);
		this.subOrders = new ArrayList<Order>(subOrders.size());
		this.subOrderLines = new ArrayList<OrderLine>();
		for (Order order : subOrders) {
			addSubOrder(order);
		}
	}
	
	@Override
	public int indexOf(Object element) {
		// A sub-order line's index is shifted past the main lines. For example, with 3 main lines,
		// the second sub-order line is index 4.
		int index = super.indexOf(element);
		if (index == -1) {
			index = subOrderLines.indexOf(element);
			if (index != -1)
				return index + super.getSize();
		}
		return index;
	}
	
	@Override
	public int getSize() {
		return super.getSize() + subOrderLines.size();
	}
	
	@Override
	public Object getElementAt(int index) {
		return index < super.getSize() ? super.getElementAt(index) : subOrderLines.get(index-super.getSize());
	}
	
	public boolean isSubOrderLine(OrderLine orderLine) {
		return subOrderLines.contains(orderLine);
	}
	
	/**
	 * Lines are appended after all existing rows. The added event fires only when the sub-order
	 * brought lines, so an empty one fires nothing.
	 */
	public void addSubOrder(Order subOrder) {
		int previousSize = getSize();
		subOrders.add(subOrder);
		subOrderLines.addAll(subOrder.getOrderLines());
		if (getSize() > previousSize)
			fireIntervalAdded(this, previousSize, getSize() - 1);
	}
	
	public void removeSubOrder(Order subOrder) {
		if (!subOrder.getOrderLines().isEmpty()) {
			// The first index is looked up before removal, and the removed interval spans the
			// sub-order's line count from there.
			int firstIndex = indexOf(subOrder.getOrderLines().get(0));
			subOrders.remove(subOrder);
			subOrderLines.removeAll(subOrder.getOrderLines());
			fireIntervalRemoved(this, firstIndex, firstIndex + subOrder.getOrderLines().size() - 1);
		}
	}

	public Collection<Order> getSubOrders() {
		return subOrders;
	}
}
