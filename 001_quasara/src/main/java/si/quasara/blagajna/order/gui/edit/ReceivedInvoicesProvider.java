package si.quasara.blagajna.order.gui.edit;

import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.order.data.ReceivedInvoice;

/**
 * Gives a payment export the received invoices to pay, loaded in the export's session.
 */
public interface ReceivedInvoicesProvider {

	List<ReceivedInvoice> getInvoices(Session session);
}
