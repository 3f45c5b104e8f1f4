/*
 * Replaces all payments of the order behind an invoice with those sent in the root element's
 * payments attribute, then returns the rebuilt payments string through the shared attributes map.
 * The attribute is parsed before any session is opened, so a malformed value fails without
 * touching the database.
 */
package si.quasara.android.actions;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.android.MyPayment;
import si.quasara.android.PaymentsHelper;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.dao.InvoiceDAO;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.hibernate.HibernateUtils;

public class AlterPaymentsAction extends AndroidServiceAction {
	private String request;
	/**
	 * Response map owned by the caller; execute writes paymentsString into it only after the
	 * commit.
	 */
	private Map<String, String> attributes;
	private long invoiceId;

	public AlterPaymentsAction(final String request,
			final Map<String, String> attributes, final long invoiceId)
			throws IOException {
		this.request = request;
		this.attributes = attributes;
		this.invoiceId = invoiceId;
	}

	/**
	 * Request body:
	 * 1. root element with the payments attribute
	 * Response: the new payments string
	 */
	@Override
	public void execute() throws IOException {
		StringReader stringReader = new StringReader(request);
		Map<String, String> avals = parseAttributes(getRootElement(stringReader));
		Set<MyPayment> myPayments = PaymentsHelper.parsePayments(avals
				.get("payments"));
		Session session = HibernateUtils.createSession();
		try {
			Invoice invoice = InvoiceDAO.getInstance(session)
					.findById(invoiceId, false);
			Transaction tx = session.beginTransaction();
			SalesOrder order = (SalesOrder) session.get(SalesOrder.class,
					invoice.getOrder().getId());
			// Existing payments are removed first, so the request's set becomes the full list
			// instead of being added on top.
			order.removePayments(session);
			for (MyPayment myPayment : myPayments) {
				// Each payment is tied to the invoice and priced as Money from the parsed amount,
				// with its payment method looked up by id in the same session.
				order.addPayment((PaymentMethod) session.get(
						PaymentMethod.class, myPayment.getPaymentMethodId()),
						new Money(myPayment.getAmount()), invoice);
			}
			tx.commit();
			attributes.put("paymentsString",
					PaymentsHelper.buildString(order.getPayments()));
		} finally {
			session.close();
		}
	}
}
