/*
 * History event recording that a party attached to an order in a given role was replaced. It keeps
 * the original and new PartySummary, the role, and optionally the order line it applies to. The
 * label key is built from the role's name, so role must be set before the label is requested.
 */
package si.quasara.blagajna.order.data.event;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.PartySummaryRoleInOrder;
import si.quasara.blagajna.party.data.common.PartySummary;

@Entity
public class AmendPartySummaryEvent extends AmendEvent {

	@ManyToOne(fetch = FetchType.LAZY)
	private PartySummary originalPartySummary;

	@ManyToOne(fetch = FetchType.LAZY)
	private PartySummary newPartySummary;

	@Enumerated(EnumType.STRING)
	private PartySummaryRoleInOrder role;

	@ManyToOne(fetch = FetchType.LAZY)
	private OrderLine orderLine;

	protected AmendPartySummaryEvent() {
		super();
	}

	/**
	 * Variant for order-level changes: it passes a null order line, which is allowed for any role.
	 */
	public AmendPartySummaryEvent(Order order, String reason, PartySummary originalPartySummary, PartySummary newPartySummary, PartySummaryRoleInOrder role) {
		this(order, reason, originalPartySummary, newPartySummary, role, null);
	}

	public AmendPartySummaryEvent(Order order, String reason, PartySummary originalPartySummary, PartySummary newPartySummary, PartySummaryRoleInOrder role, OrderLine orderLine) {
		super(order, reason);
		// Runs after super has validated the reason. Because equals is called on the constant, a
		// null role together with an order line is also rejected.
		if ((orderLine != null) && !PartySummaryRoleInOrder.ORDER_RECEIVER.equals(role)) {
			throw new IllegalArgumentException("Order Line may be used only for ORDER_RECEIVER");
		}
		setOriginalPartySummary(originalPartySummary);
		setNewPartySummary(newPartySummary);
		setRole(role);
		setOrderLine(orderLine);
	}

	@Override
	public String getHumanReadableOrderEventType() {
		// For example, role ORDER_RECEIVER looks up "AmendPartySummaryEvent.ORDER_RECEIVER". No
		// default text is supplied.
		return I18n.i18n("AmendPartySummaryEvent." + getRole().name());
	}

	public PartySummary getOriginalPartySummary() {
		return originalPartySummary;
	}

	public void setOriginalPartySummary(PartySummary originalPartySummary) {
		this.originalPartySummary = originalPartySummary;
	}

	public PartySummary getNewPartySummary() {
		return newPartySummary;
	}

	public void setNewPartySummary(PartySummary newPartySummary) {
		this.newPartySummary = newPartySummary;
	}

	public PartySummaryRoleInOrder getRole() {
		return role;
	}

	public void setRole(PartySummaryRoleInOrder role) {
		this.role = role;
	}

	public OrderLine getOrderLine() {
		return orderLine;
	}

	public void setOrderLine(OrderLine orderLine) {
		this.orderLine = orderLine;
	}
}
