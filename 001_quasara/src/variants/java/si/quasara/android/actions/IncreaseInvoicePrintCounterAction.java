/*
 * Loads an invoice by its id in a new session, marks it as printed through documentPrinted, and
 * closes the session in a finally block. No transaction is begun here, and nothing is written to
 * the response attributes.
 */
package si.quasara.android.actions;

import java.io.IOException;
import java.util.Map;

import org.hibernate.Session;

import si.quasara.blagajna.order.dao.InvoiceDAO;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.HibernateUtils;

public class IncreaseInvoicePrintCounterAction extends AndroidServiceAction {

	private Map<String, String> attributes;
	private long invoiceId;
	private User user;

	public IncreaseInvoicePrintCounterAction(Map<String, String> attributes, long invoiceId, User user) throws IOException {
		this.attributes = attributes;
		this.invoiceId = invoiceId;
		this.user = user;
	}

	@Override
	public void execute() throws IOException {
		Session session = HibernateUtils.createSession();
		try {
			Invoice invoice = (Invoice) InvoiceDAO.getInstance(session).findById(Long.valueOf(invoiceId), false);
			invoice.documentPrinted();
		}
		finally {
			session.close();
		}
	}
}
