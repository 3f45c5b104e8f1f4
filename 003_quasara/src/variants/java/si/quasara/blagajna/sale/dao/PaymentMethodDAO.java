/*
 * Lists PaymentMethod catalog entries filtered by their flags, using Criteria on the session given
 * to getInstance, which builds a new DAO on each call.
 */
package si.quasara.blagajna.sale.dao;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;

import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.dao.CatalogEntityDAO;

public class PaymentMethodDAO extends CatalogEntityDAO<PaymentMethod, Long> {
	public PaymentMethodDAO(Session currentSession) {
		super(PaymentMethod.class, currentSession);
	}

	public static PaymentMethodDAO getInstance(Session session) {
		return new PaymentMethodDAO(session);
	}

	@SuppressWarnings("unchecked")
	public List<PaymentMethod> findAllNonClosable(boolean includeDeleted) {
		// Returns only methods with closesOrder false. Deleted entries are filtered out unless
		// includeDeleted is true.
		Criteria criteria = createCriteria().add(Expression.eq("closesOrder", false));
		if (!includeDeleted) criteria = criteria.add(Expression.eq("deleted", false));
		return criteria.list();
	}

	@SuppressWarnings("unchecked")
	public List<PaymentMethod> findAllWithFixValue(boolean includeDeleted) {
		// Keeps methods whose value is not null. Deleted ones are dropped unless includeDeleted is
		// true.
		Criteria criteria = createCriteria().add(Expression.isNotNull("value"));
		if (!includeDeleted) criteria = criteria.add(Expression.eq("deleted", false));
		return criteria.list();
	}

	@SuppressWarnings("unchecked")
	public List<PaymentMethod> findNotDeleted() {
		Criteria criteria = createCriteria().add(Expression.eq("deleted", false));
		return criteria.list();
	}

	@SuppressWarnings("unchecked")
	public List<PaymentMethod> findDelayed() {
		// Deleted methods are always excluded here; this method has no parameter to include them.
		Criteria criteria = createCriteria().add(Expression.eq("delayed", true));
		criteria = criteria.add(Expression.eq("deleted", false));
		return criteria.list();
	}
}
