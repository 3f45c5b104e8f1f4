/*
 * Base mapping for order events that amend an order and record a reason. Every subclass reports
 * itself as a history event. A subclass that must be included when orders are initialized
 * overrides addToInitializingOrders to return true.
 */
package si.quasara.blagajna.order.data.event;

import javax.persistence.Basic;
import javax.persistence.MappedSuperclass;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.Order;
import si.quasara.common.hibernate.ValidationUtils;

@MappedSuperclass
public abstract class AmendEvent extends OrderEvent {

	/**
	 * Reason text that AmendOrderLineEvent matches case-insensitively to label a removed line as
	 * moved by an order split.
	 */
	public static final String SPLIT_ORDER_REASON = "Split order";
	
	@Basic(optional = false)
	private String reason;

	/**
	 * Constructor for JPA; it starts the reason as an empty string so the non-optional column is
	 * never null.
	 */
	protected AmendEvent() {
		super();
		this.reason = "";
	}

	protected AmendEvent(Order order, String reason) {
		super(order);
		setReason(reason);
	}

	public String getReason() {
		return reason;
	}

	/**
	 * Rejects null, then checks the length against the mapped "reason" field through
	 * ValidationUtils, with {0} in the message filled with the allowed length.
	 */
	public void setReason(String reason) {
		if (reason == null) {
			throw new NullPointerException("Reason should not be null!");
		}
		ValidationUtils.checkFieldLength(this, "reason", reason, I18n.i18n("AmendEvent.ReasonTooLong", "Reason should be shorter than {0} characters."));
		this.reason = reason;
	}

	@Override
	public boolean isHistoryEvent() {
		return true;
	}

	public boolean addToInitializingOrders() {
		return false;
	}
}
