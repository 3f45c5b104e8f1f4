/*
 * Wraps an order's list of lines so that each insertion, removal or replacement made through it
 * also updates the line's link to the order and its zero-based line number, records the change on
 * the order, and recalculates the order's totals. Adding, removing and removing through the
 * iterator first require the order to be editable. For sales orders, each change is also reported
 * as a pending line, added or negated, and this can move the serving course forward when courses
 * are triggered manually. Removal through the iterator repeats the steps of remove, and two lookup
 * helpers map old lines to their current replacements.
 */
package si.quasara.blagajna.order.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.common.collection.IteratorWrapper;
import si.quasara.common.util.ObjectUtils;

public class OrderLineList extends AbstractListWrapper<OrderLine> {
	
	/**
	 * Owning order; every line added here gets it as its order, and every line removed or replaced
	 * has it cleared.
	 */
	private Order order;
	
	public OrderLineList(Order order, List<OrderLine> srcList) {
		super(srcList);
		this.order = order;
	}
	
	
	/**
	 * Built from the lines as the order returns them, not from this wrapper's source list.
	 */
	public OrderLineCopyList createCopies() {
		return new OrderLineCopyList(order.getOrderLines());
	}
	
	
	/**
	 * Does nothing while the order is still initializing, and only sales orders are affected;
	 * negate is true for a line leaving the order and false for one entering it. After the pending
	 * line is recorded, the serving course can be raised only for a newly added line when courses
	 * are triggered manually. Example: max course 2, line course 3, no other pending lines for
	 * course 3, next course 3 and no earlier increase gives serving course 3, and the flag stops a
	 * later line from raising it again.
	 */
	private void updatePendingLine(OrderLine orderLine, boolean negate) {
		if (order.getStatus() == OrderStatus.INITIALIZING)
			return;
		if (order instanceof SalesOrder) {
			SalesOrder salesOrder = (SalesOrder)order;
			salesOrder.addPendingLine(orderLine, negate);
			if (orderLine.isNewlyAdded() && OrganizationUnitSettings.getInstance().isManuallyTriggerCourses()) {
				int lineCourse = orderLine.getCourse();
				// A missing max course counts as 0, so any line with a positive course passes the
				// next check.
				Integer maxCourse = ObjectUtils.coalesce(salesOrder.getMaxCourse(), 0);
				if (lineCourse <= maxCourse)
					return;
				if (salesOrder.hasPendingLines(lineCourse))
					return;
				if (salesOrder.getNextCourse() == lineCourse && !salesOrder.isServingCourseIncreased()) {
					salesOrder.setServingCourse(lineCourse);
					salesOrder.setServingCourseIncreased(true);
				}
			}
		}
	}
	
	
	/**
	 * Appends; always returns true, as the List contract expects of a successful add.
	 */
	@Override
	public boolean add(OrderLine orderLine) {
		internalAdd(null, orderLine);
		return true;
	}
	
	
	/**
	 * The editable check runs before the type test, so it can throw even for objects that are not
	 * lines; the result is false for non-lines and for lines not in the list.
	 */
	@Override
	public boolean remove(Object o) {
		order.checkIfEditable();
		if (o instanceof OrderLine) {
			OrderLine orderLine = (OrderLine)o;
			updatePendingLine(orderLine, true);
			int i = getSrcList().indexOf(orderLine);
			if (i != -1) {
				getSrcList().remove(i);
				orderLine.setOrder(null);
				orderLine.setLineNumber(null);
				// Closes the gap left by the removal: with lines numbered 0 to 3, removing index 1
				// renumbers the old 2 and 3 to 1 and 2.
				for (OrderLine line: getSrcList().subList(i, getSrcList().size()))
					line.setLineNumber(line.getLineNumber()-1);
				// A null new line records the removal on the order.
				order.amendOrderLine(orderLine, null);
				order.recalculateTotals();
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * The new line takes the old one's slot and index, and the old line is detached; throws if the
	 * old line is not in the list.
	 */
	public void replace(OrderLine orderLine, OrderLine newOrderLine) {
		int index = indexOf(orderLine);
		if (index == -1)
			throw new IllegalArgumentException("Given OrderLine is not contained in this list!");
		updatePendingLine(orderLine, true);
		orderLine.setOrder(null);
		orderLine.setLineNumber(null);
		// The replacement is recorded only when order history is kept or the order already has an
		// invoice.
		if (GlobalSettings.getInstance().isRecordOrderHistory() || order.hasInvoice())
			order.amendOrderLine(orderLine, newOrderLine);
		getSrcList().set(index, newOrderLine);
		updatePendingLine(newOrderLine, false);
		newOrderLine.setOrder(order);
		newOrderLine.setLineNumber(index);
		order.recalculateTotals();
	}
	
	
	/**
	 * Keeps the same line object in its slot and copies the new line's contents into it, so its
	 * order and line number stay as they were. The pending line is withdrawn for the old contents
	 * and added for the new ones.
	 */
	public void replaceOrderLineContents(OrderLine orderLine, OrderLine newOrderLine) {
		int index = indexOf(orderLine);
		if (index == -1)
			throw new IllegalArgumentException("Given OrderLine is not contained in this list!");
		updatePendingLine(orderLine, true);
		orderLine.updateFrom(newOrderLine);
		updatePendingLine(newOrderLine, false);
	}
	
	
	@Override
	public void add(int i, OrderLine orderLine) {
		internalAdd(i, orderLine);
	}
	
	
	/**
	 * A null index means append, so the new line number is the last index; otherwise the line is
	 * inserted at i.
	 */
	private void internalAdd(Integer i, OrderLine orderLine) {
		order.checkIfEditable();
		if (i == null) {
			getSrcList().add(orderLine);
			orderLine.setLineNumber(getSrcList().size()-1);
		} else {
			for (OrderLine line: getSrcList().subList(i, getSrcList().size()))
				line.setLineNumber(line.getLineNumber()+1);
			getSrcList().add(i, orderLine);
			orderLine.setLineNumber(i);
		}
		orderLine.setOrder(order);
		// The newly-added flag lets updatePendingLine consider the line for raising the serving
		// course.
		orderLine.setNewlyAdded(true);
		// An addition is recorded on the order only when it has an invoice, whereas removals are
		// always recorded.
		if (order.hasInvoice())
			order.amendOrderLine(null, orderLine);
		updatePendingLine(orderLine, false);
		order.recalculateTotals();
	}
	
	
	/**
	 * Iterator whose remove keeps line numbers, pending lines, amendments and totals in step, as
	 * remove(Object) does.
	 */
	private class MyIterator extends IteratorWrapper<OrderLine> {
		
		public MyIterator(Iterator<OrderLine> iterator) {
			super(iterator);
		}
		
		
		@Override
		public void remove() {
			order.checkIfEditable();
			OrderLine orderLine = getCurrentElement();
			// The index must be taken before super.remove; once the line is gone, indexOf would
			// return -1.
			int i = getSrcList().indexOf(orderLine);
			updatePendingLine(orderLine, true);
			super.remove();
			orderLine.setOrder(null);
			orderLine.setLineNumber(null);
			for (OrderLine line: getSrcList().subList(i, getSrcList().size()))
				line.setLineNumber(line.getLineNumber()-1);
			order.amendOrderLine(orderLine, null);
			order.recalculateTotals();
		}
		
	}
	
	
	/**
	 * Wraps the source iterator so that removal during iteration goes through MyIterator.
	 */
	@Override
	public Iterator<OrderLine> iterator() {
		return new MyIterator(getSrcList().iterator());
	}
	
	
	/**
	 * Returns the first line that equals the given one or whose original line equals it, and null
	 * when neither is found.
	 */
	public OrderLine getNewOrderLine(OrderLine oldOrderLine) {
		for (OrderLine orderLine: this) {
			if (oldOrderLine.equals(orderLine) || oldOrderLine.equals(orderLine.getOriginalOrderLine()))
				return orderLine;
		}
		return null;
	}
	
	
	/**
	 * Lines with no current counterpart map to null; each key costs one scan of this list.
	 */
	public Map<OrderLine, OrderLine> getOldToNewOrderLineMap(Set<OrderLine> orderLines) {
		Map<OrderLine, OrderLine> oldToNewOrderLineMap = new HashMap<OrderLine, OrderLine>();
		for (OrderLine oldOrderLine: orderLines) {
			OrderLine newOrderLine = getNewOrderLine(oldOrderLine);
			oldToNewOrderLineMap.put(oldOrderLine, newOrderLine);
		}
		return oldToNewOrderLineMap;
	}
	
	
}
