/*
 * History event for a discount line being added, removed or replaced on an order. It keeps lazy
 * references to the original and new DiscountLine. The label is chosen from which of the two is
 * null: only new means added, only original means removed, and any other combination means
 * modified.
 */
package si.quasara.blagajna.order.data.event;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.DiscountLine;
import si.quasara.blagajna.order.data.Order;

@Entity
public class AmendDiscountLineEvent extends AmendEvent {

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "original_discount_line_id")
	private DiscountLine originalDiscountLine;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "new_discount_line_id")
	private DiscountLine newDiscountLine;

	protected AmendDiscountLineEvent() {
		super();
	}

	/**
	 * Unlike the other amend events, the lines are assigned directly because there are no setters,
	 * so the pair is fixed after construction.
	 */
	public AmendDiscountLineEvent(Order order, String amendReason, DiscountLine oldDiscountLine, DiscountLine newDiscountLine) {
		super(order, amendReason);
		originalDiscountLine = oldDiscountLine;
		this.newDiscountLine = newDiscountLine;
	}

	@Override
	public String getHumanReadableOrderEventType() {
		if (originalDiscountLine == null && newDiscountLine != null) {
			return I18n.i18n("AmendDiscountLineEvent.AddDiscountLine.Name", "Discount Line Added");
		} else if (originalDiscountLine != null && newDiscountLine == null) {
			return I18n.i18n("AmendDiscountLineEvent.RemoveDiscountLine.Name", "Discount Line Removed");
		} else {
			return I18n.i18n("AmendDiscountLineEvent.ChangeDiscountLine.Name", "Discount Line Modified");
		}
	}

	public DiscountLine getOriginalDiscountLine() {
		return originalDiscountLine;
	}

	public DiscountLine getNewDiscountLine() {
		return newDiscountLine;
	}

}
