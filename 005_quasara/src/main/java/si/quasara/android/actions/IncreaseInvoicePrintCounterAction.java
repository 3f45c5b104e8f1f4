/*
 * Loads an invoice by id in a fresh session and calls documentPrinted on it, closing the session
 * in finally whether or not that call throws. No transaction is begun here and nothing goes into
 * the response.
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

	public IncreaseInvoicePrintCounterAction(
			final Map<String, String> attributes, final long invoiceId,
			final User user) throws IOException {
		this.attributes = attributes;
		this.invoiceId = invoiceId;
		this.user = user;
	}

	/**
	 * Marks the invoice as printed; nothing is written to the response.
	 */
	@Override
	public void execute() throws IOException {
		Session session = HibernateUtils.createSession();
		try {
			Invoice invoice = InvoiceDAO.getInstance(session)
					.findById(invoiceId, false);
			invoice.documentPrinted();
		} finally {
			session.close();
		}
	}
}
