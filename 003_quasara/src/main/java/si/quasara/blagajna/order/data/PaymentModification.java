/*
 * Holds a payment together with the broadcast event type describing its change; both are set once
 * in the constructor, and there are no setters.
 */
package si.quasara.blagajna.order.data;

import si.quasara.blagajna.common.data.BroadcastEventType;

public class PaymentModification {
	
	private Payment payment;
	private BroadcastEventType type;
	
	
	public PaymentModification(Payment payment, BroadcastEventType type) {
		this.payment = payment;
		this.type = type;
	}
	
	
	public Payment getPayment() {
		return payment;
	}
	
	
	public BroadcastEventType getType() {
		return type;
	}
	
	
}
