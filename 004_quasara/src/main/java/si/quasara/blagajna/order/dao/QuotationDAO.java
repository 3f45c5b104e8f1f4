/*
 * Looks up one non-cancelled quotation by its reference, together with its sales order and the
 * amount still unpaid on that order. The query computes that amount as the order's gross total
 * amount minus its paid total amount. Each getInstance call builds a new DAO bound to the given
 * Hibernate session.
 */
package si.quasara.blagajna.order.dao;

import java.math.BigDecimal;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.Quotation;
import si.quasara.common.BusinessException;
import si.quasara.common.Triplet;
import si.quasara.common.dao.GenericDAO;

public class QuotationDAO extends GenericDAO<Quotation, Long> {

        private QuotationDAO(Session session) {
                super(Quotation.class, session);
        }

	public static QuotationDAO getInstance(Session session) {
                return new QuotationDAO(session);
        }

	@SuppressWarnings("unchecked")
	public Triplet<Quotation, Order, BigDecimal> findStuffByReference(String reference) {

		Query q = this.getSession().createQuery(
			"SELECT q, o, o.grossTotal.amount - o.paidTotalAmount "
			+" FROM Quotation q, SalesOrder o "
			+" WHERE q.cancelled = false "
			+" AND o=q.order "
			+" AND q.reference = :reference");
		q.setString("reference", reference);

		// Each row holds the quotation, the order and the open amount; for example, a gross total
		// of 100.00 with 30.00 paid gives 70.00.
		List<Object[]> list = q.list();

		// A reference shared by several non-cancelled quotations is reported as a localized
		// business error, while no match returns null.
		if (list.size() > 1) {
			throw new BusinessException(I18n.i18n("QuotationDAO.MultipleQuotationsWithSameReference", "Multiple quotations found with the same reference"));
		}

		if (list.size() == 1) {
			Object[] array = list.get(0);
			return new Triplet<Quotation, Order, BigDecimal>((Quotation)array[0], (Order)array[1], (BigDecimal)array[2]);

		} else {
			return null;
		}
	}
}
