/*
 * History event for an order line being added, removed or changed. It holds lazy references to the
 * original and new OrderLine. The label depends on which reference is null and, for removals, on
 * whether the reason equals SPLIT_ORDER_REASON ignoring case.
 */
package si.quasara.blagajna.order.data.event;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;

@Entity
public class AmendOrderLineEvent extends AmendEvent {

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "original_line_id")
	private OrderLine originalOrderLine;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "new_line_id")
	private OrderLine newOrderLine;

	protected AmendOrderLineEvent() {
		super();
	}

	public AmendOrderLineEvent(Order order, String reason, OrderLine originalOrderLine, OrderLine newOrderLine) {
		super(order, reason);
		setOriginalOrderLine(originalOrderLine);
		setNewOrderLine(newOrderLine);
	}

	@Override
	public String getHumanReadableOrderEventType() {
		if (originalOrderLine == null && newOrderLine != null) {
			return I18n.i18n("AmendOrderLineEvent.AddOrderLine.Name", "Add Order Line");
		} else if (originalOrderLine != null && newOrderLine == null) {
			// A removal whose reason is "split order" in any letter case is shown as a line moved
			// by the split rather than as a deletion.
			if (getReason().equalsIgnoreCase(SPLIT_ORDER_REASON)) {
				return I18n.i18n("AmendOrderLineEvent.RowMoved.SplitOrder", "Moved because of order split");
			} else {
				return I18n.i18n("AmendOrderLineEvent.RemoveOrderLine.Name", "Remove Order Line");
			}
		} else {
			return I18n.i18n("AmendOrderLineEvent.ChangeOrderLine.Name", "Amend Order Line");
		}
	}

	public OrderLine getNewOrderLine() {
		return newOrderLine;
	}

	public void setNewOrderLine(OrderLine newOrderLine) {
		this.newOrderLine = newOrderLine;
	}

	public OrderLine getOriginalOrderLine() {
		return originalOrderLine;
	}

	public void setOriginalOrderLine(OrderLine originalOrderLine) {
		this.originalOrderLine = originalOrderLine;
	}
}
