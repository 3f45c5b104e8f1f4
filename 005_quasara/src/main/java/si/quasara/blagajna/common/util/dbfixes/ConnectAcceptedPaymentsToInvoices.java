/*
 * Links accepted payments that have no invoice to the valid invoice of their sales order, all in
 * one Hibernate transaction. Every such payment is loaded with its order, gets the invoice and is
 * saved when the order has one, and progress is logged every 50 payments.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.database.DbFix;
import si.quasara.common.hibernate.HibernateUtils;

public class ConnectAcceptedPaymentsToInvoices extends AbstractDbFix {

	public static final Logger LOG = Logger.getLogger(DbFix.class);

	@Override
	public void run(ProgressCallBack progressCallBack) {
		Session session = HibernateUtils.createSession();
		try {
			Transaction tx = session.beginTransaction();
			// JOIN FETCH loads each payment's order in the same query, so the loop reads orders
			// without a separate lookup per payment.
			List<AcceptedPayment> acceptedPayments = session.createQuery("FROM AcceptedPayment ap JOIN FETCH ap.order WHERE ap.invoice IS NULL").list();
			LOG.warn(acceptedPayments.size() + " to do");
			int done = 0;
			int changed = 0;
			for (AcceptedPayment acceptedPayment : acceptedPayments) {
				done++;
				if (done % 50 == 0) {
					LOG.warn(done + " done, " + changed + " changed");
				}
				SalesOrder salesOrder = (SalesOrder) acceptedPayment.getOrder();
				Invoice invoice = salesOrder.getValidInvoice();
				// A payment whose order has no valid invoice keeps a null invoice, is not counted
				// in changed and is selected again on a later run.
				if (invoice != null) {
					acceptedPayment.setInvoice(invoice);
					acceptedPayment.save(session);
					changed++;
				}
			}
			// Nothing is committed unless the whole loop finishes; an exception skips the commit,
			// and the finally block only closes the session.
			tx.commit();
		} finally {
			session.close();
		}
	}

	@Override
	public String getDescription() {
		return "Popravki računov kjer so plačila vezana samo na naročilo";
	}
}
