/*
 * Persists a reference to the reprinted invoice.
 */
package si.quasara.blagajna.order.data.event;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.common.i18n.I18n;

/**
 * Records that an invoice was printed again.
 */
@Entity
public class InvoicePrintedEvent extends OrderEvent {

	/**
	 * Joined through the invoice_id column.
	 */
	@ManyToOne
	@JoinColumn(name = "invoice_id")
	private Invoice invoice;

	protected InvoicePrintedEvent() {
	}

	public InvoicePrintedEvent(Order order, Invoice invoice) {
		super(order);
		this.invoice = invoice;
	}

	public Invoice getInvoice() {
		return invoice;
	}

	/**
	 * The localized name under key InvoicePrintedEvent.Name, with the English text as fallback.
	 */
	@Override
	public String getHumanReadableOrderEventType() {
		return I18n.i18n("InvoicePrintedEvent.Name", "Invoice Printed Event");
	}
}
