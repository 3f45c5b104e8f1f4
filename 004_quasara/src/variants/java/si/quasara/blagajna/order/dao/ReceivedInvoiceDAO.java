/*
 * Finds one non-cancelled received invoice by its number and pairs it with its order and that
 * order's open amount. Unlike the quotation lookup, the amount is computed in Java from the loaded
 * order rather than in the query.
 */
package si.quasara.blagajna.order.dao;

import java.math.BigDecimal;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.ReceivedInvoice;
import si.quasara.common.Triplet;
import si.quasara.common.dao.GenericDAO;

public class ReceivedInvoiceDAO extends GenericDAO<ReceivedInvoice, Long> {

        private ReceivedInvoiceDAO(Session session) {
                super(ReceivedInvoice.class, session);
        }

	public static ReceivedInvoiceDAO getInstance(Session session) {
                return new ReceivedInvoiceDAO(session);
        }

	@SuppressWarnings("unchecked")
	public Triplet<ReceivedInvoice, Order, BigDecimal> findStuffByNumber(String number) {

		Query q = this.getSession().createQuery(
			"FROM "
			+" ReceivedInvoice rd "
			+" WHERE rd.cancelled = false "
			+" AND rd.number = :number");
		q.setString("number", number);

		List<ReceivedInvoice> list = q.list();

		// More than one match means the number is not unique and raises IllegalStateException; no
		// match returns null.
		if (list.size() > 1) {
			throw new IllegalStateException("Unique constraint broken");
		}

		if (list.size() == 1) {
			ReceivedInvoice receivedInvoice = list.get(0);
			Order order = receivedInvoice.getOrder();
			// The open amount is the gross total with both discounts minus the paid total,
			// computed as Money and then reduced to its amount; for example, 120.00 less 50.00
			// paid yields 70.00.
			return new Triplet<ReceivedInvoice, Order, BigDecimal>(
									receivedInvoice,
									order,
									order.getGrossTotalWithBothDiscounts()
										.subtract(order.getPaidTotal())
										.getAmount());

		} else {
			return null;
		}
	}
}
