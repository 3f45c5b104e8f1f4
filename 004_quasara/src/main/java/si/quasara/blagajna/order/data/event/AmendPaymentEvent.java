/*
 * History event for a payment being added, removed or changed on an order. isAddEvent and
 * isRemoveEvent classify it by which of the two payments is null, and the label follows the same
 * test. It is the only amend event here whose addToInitializingOrders returns true.
 */
package si.quasara.blagajna.order.data.event;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.Payment;

@Entity
public class AmendPaymentEvent extends AmendEvent {

	@ManyToOne(fetch = FetchType.LAZY)
	private Payment originalPayment;

	@ManyToOne(fetch = FetchType.LAZY)
	private Payment newPayment;

	protected AmendPaymentEvent() {
		super();
	}

	/**
	 * Payment events carry no reason text, so the public constructor always records an empty
	 * reason through the private one.
	 */
	public AmendPaymentEvent(Order order, Payment originalPayment, Payment newPayment) {
		this(order, "", originalPayment, newPayment);
	}

	private AmendPaymentEvent(Order order, String reason, Payment originalPayment, Payment newPayment) {
		super(order, reason);
		setOriginalPayment(originalPayment);
		setNewPayment(newPayment);
	}

	@Override
	public String getHumanReadableOrderEventType() {
		if (isAddEvent()) {
			return I18n.i18n("AmendPaymentEvent.AddPayment.Name", "Add Payment");
		} else if (isRemoveEvent()) {
			return I18n.i18n("AmendPaymentEvent.RemovePayment.Name", "Remove Payment");
		} else {
			return I18n.i18n("AmendPaymentEvent.ChangePayment.Name", "Amend Payment");
		}
	}

	public boolean isRemoveEvent() {
		return originalPayment != null && newPayment == null;
	}

	public boolean isAddEvent() {
		return originalPayment == null && newPayment != null;
	}

	public Payment getOriginalPayment() {
		return originalPayment;
	}

	public void setOriginalPayment(Payment originalPayment) {
		this.originalPayment = originalPayment;
	}

	public Payment getNewPayment() {
		return newPayment;
	}

	public void setNewPayment(Payment newPayment) {
		this.newPayment = newPayment;
	}

	@Override
	public boolean addToInitializingOrders() {
		return true;
	}
}
