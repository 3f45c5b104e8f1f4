/*
 * Records the cancellation of an invoice on an order. It holds a lazily loaded invoice with all
 * operations cascaded to it, plus an optional free-text reason that the constructor does not set.
 */
package si.quasara.blagajna.order.data.event;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;

@Entity
public class CancelInvoiceEvent extends OrderEvent {

    @Basic
    private String reason;
    @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    private Invoice invoice;

    protected CancelInvoiceEvent() {
        // for Hibernate
    }

    public CancelInvoiceEvent(Order order, Invoice invoice) {
        super(order);
        setInvoice(invoice);
    }

    public Invoice getInvoice() {
        return invoice;
    }

    /**
     * Only null or an invoice already flagged as cancelled is accepted, so the invoice must be
     * cancelled before this event is built.
     */
    public void setInvoice(Invoice invoice) {
        if (invoice != null && !invoice.isCancelled()) {
            throw new IllegalArgumentException("Invoice is not cancelled!");
        }
        this.invoice = invoice;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * The invoice's number is inserted at the {0} slot of the translated text.
     */
    @Override
    public String getHumanReadableOrderEventType() {
        return I18n.i18n("CancelInvoiceEvent.Name", "Cancelation of invoice no {0}", invoice.getNumber());
    }

    @Override
    public boolean isOrderMustBeOpen() {
        return true;
    }

}
