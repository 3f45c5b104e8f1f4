/*
 * Wraps an order's line list so that each change keeps the lines consistent with the order. It
 * keeps line numbers contiguous from 0 and keeps every line's back-reference to its order. It
 * records amend events and pending-line changes for sales orders that are past INITIALIZING. Every
 * change except replaceOrderLineContents first checks that the order is editable and ends by
 * recalculating the order totals.
 */
package si.quasara.blagajna.order.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.common.collection.IteratorWrapper;

public class OrderLineList extends AbstractListWrapper<OrderLine>
{
	private Order order;
	
	public OrderLineList(Order order, List<OrderLine> srcList)
	{
		super(srcList);
		this.order = order;
	}

	public OrderLineCopyList createCopies()
	{
		return new OrderLineCopyList(order.getOrderLines());
	}

	/**
	 * negate is true when a line leaves the order and false when it enters.
	 */
	private void updatePendingLine(OrderLine orderLine, boolean negate)
	{
		if (order.getStatus() != OrderStatus.INITIALIZING && order instanceof SalesOrder) {
			SalesOrder salesOrder = (SalesOrder)order;
			salesOrder.addPendingLine(orderLine, negate);
		}
	}

	@Override
	public boolean add(OrderLine orderLine)
	{
		internalAdd(null, orderLine);
		return true;
	}

	@Override
	public boolean remove(Object o)
	{
		order.checkIfEditable();
		if (o instanceof OrderLine) {
			OrderLine orderLine = (OrderLine)o;
			updatePendingLine(orderLine, true);
			int i = getSrcList().indexOf(orderLine);
			if (i != -1) {
				getSrcList().remove(i);
				orderLine.setOrder(null);
				orderLine.setLineNumber(null);
				for (OrderLine line : getSrcList().subList(i, getSrcList().size())) {
					line.setLineNumber(line.getLineNumber().intValue() - 1);
				}
				order.amendOrderLine(orderLine, null);
				order.recalculateTotals();
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeps the index: the new line takes the old line's position and line number. An amend event
	 * is recorded only when order history is enabled or the order is invoiced.
	 */
	public void replace(OrderLine orderLine, OrderLine newOrderLine)
	{
		int index = this.indexOf(orderLine);
		if (index == -1) {
			throw new IllegalArgumentException("Given OrderLine is not contained in this list!");
		}

		updatePendingLine(orderLine, true);

		orderLine.setOrder(null);
		orderLine.setLineNumber(null);

        if (GlobalSettings.getInstance().isRecordOrderHistory() || order.hasInvoice()) {
            order.amendOrderLine(orderLine, newOrderLine);
        }

		getSrcList().set(index, newOrderLine);
		updatePendingLine(newOrderLine, false);
        newOrderLine.setOrder(order);
        newOrderLine.setLineNumber(index);

		order.recalculateTotals();
	}

	/**
	 * Keeps the original object and copies the new line's contents into it; no renumbering or
	 * totals recalculation happens here.
	 */
	public void replaceOrderLineContents(OrderLine orderLine, OrderLine newOrderLine)
	{
		int index = this.indexOf(orderLine);
		if (index == -1) {
			throw new IllegalArgumentException("Given OrderLine is not contained in this list!");
		}
		updatePendingLine(orderLine, true);
		orderLine.updateFrom(newOrderLine);
		updatePendingLine(newOrderLine, false);
	}

	@Override
	public void add(int i, OrderLine orderLine)
	{
		internalAdd(i, orderLine);
	}

	/**
	 * A null index appends at the end. Otherwise the lines from i onward move up by one before
	 * insertion. For example, numbers 0, 1, 2 with an insert at 1 become 0, 2, 3, and the new line
	 * gets 1.
	 */
	private void internalAdd(Integer i, OrderLine orderLine)
	{
		order.checkIfEditable();
		if (i == null) {
			getSrcList().add(orderLine);
			orderLine.setLineNumber(getSrcList().size() - 1);
		} else {
			for (OrderLine line : getSrcList().subList(i, getSrcList().size())) {
				line.setLineNumber(line.getLineNumber().intValue() + 1);
			}
			getSrcList().add(i, orderLine);
			orderLine.setLineNumber(i);
		}
		
		orderLine.setOrder(order);
		// Additions are recorded as amendments only on invoiced orders.
		if (order.hasInvoice()) {
			order.amendOrderLine(null, orderLine);
		}

		updatePendingLine(orderLine, false);
		
		order.recalculateTotals();
	}

	@Override
	public Iterator<OrderLine> iterator()
	{
		return new MyIterator(getSrcList().iterator());
	}
	
	private class MyIterator extends IteratorWrapper<OrderLine>
	{
		public MyIterator(Iterator<OrderLine> iterator)
		{
			super(iterator);
		}

		public void remove()
		{
			order.checkIfEditable();
			OrderLine orderLine = (OrderLine) getCurrentElement();
			// The index is taken before removal, so the sublist starting there covers exactly the
			// lines that followed the removed one.
			int i = getSrcList().indexOf(orderLine);
			updatePendingLine(orderLine, true);
			super.remove();
			orderLine.setOrder(null);
			orderLine.setLineNumber(null);
			for (OrderLine line : getSrcList().subList(i, getSrcList().size())) {
				line.setLineNumber(line.getLineNumber().intValue() - 1);
			}
			order.amendOrderLine(orderLine, null);
			order.recalculateTotals();
		}
	}

    /**
     * Finds either the line itself or the copy whose original is the given line, returning null if
     * neither is present.
     */
    public OrderLine getNewOrderLine(OrderLine oldOrderLine)
    {
        for (OrderLine orderLine : this) {
            if (oldOrderLine.equals(orderLine) || oldOrderLine.equals(orderLine.getOriginalOrderLine())) {
                return orderLine;
            }
        }
        return null;
    }
    
    /**
     * Lines with no match map to null rather than being left out.
     */
    public Map<OrderLine, OrderLine> getOldToNewOrderLineMap(Set<OrderLine> orderLines)
    {
        Map<OrderLine, OrderLine> oldToNewOrderLineMap = new HashMap<OrderLine, OrderLine>();
        for (OrderLine oldOrderLine : orderLines) {
            OrderLine newOrderLine = getNewOrderLine(oldOrderLine);
            oldToNewOrderLineMap.put(oldOrderLine, newOrderLine);
        }
        return oldToNewOrderLineMap;
    }
}
