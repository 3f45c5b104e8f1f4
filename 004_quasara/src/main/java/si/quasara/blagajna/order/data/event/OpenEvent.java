/*
 * Records the opening of an order together with a required reason text, and prints as an order
 * confirmation of the sales-order document type.
 */
package si.quasara.blagajna.order.data.event;

import javax.persistence.Column;
import javax.persistence.Entity;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.printabledocument.PrintableOrderConfirmation;
import si.quasara.blagajna.sale.DocumentType;

@Entity
public class OpenEvent extends LifeCycleEvent implements PrintableOrderConfirmation {

	/**
	 * The column is non-nullable, so setReason rejects null when it is called rather than letting
	 * the database refuse it later.
	 */
	@Column(nullable = false)
	private String reason;

	protected OpenEvent() {
		super();
	}

	public OpenEvent(Order order) {
		// An order opened without a reason gets an empty one, which passes the null check in
		// setReason.
		this(order, ""); // Reason is NOT NULL
	}

	public OpenEvent(Order order, String reason) {
		super(order);
		setReason(reason);
	}

	public String getHumanReadableOrderEventType() {
		return I18n.i18n("OpenEvent.Name", "Open Event");
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		if (reason == null) {
			throw new NullPointerException("Reason should not be null!");
		}
		this.reason = reason;
	}

	@Override
	public DocumentType getDocumentType() {
		return DocumentType.SALES_ORDER;
	}
}
