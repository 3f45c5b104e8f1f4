/*
 * Queries the quick-login buttons of an organization unit with Hibernate, over the Session given
 * to getInstance, which builds a new DAO on each call. Buttons are read in index order, and a
 * button whose user is null counts as free. findUnused therefore hands out the lowest-indexed free
 * slot.
 */
package si.quasara.blagajna.user.dao;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.QuickLoginButton;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.dao.GenericDAO;

public class QuickLoginButtonDAO extends GenericDAO<QuickLoginButton, Long> {

	private QuickLoginButtonDAO(Session session) {
		super(QuickLoginButton.class, session);
	}

	public static QuickLoginButtonDAO getInstance(Session session) {
		return new QuickLoginButtonDAO(session);
	}

	public List<QuickLoginButton> findAll(Party organizationUnit) {
		// Fetch-joining the user and its party lets callers read them without more queries; LEFT
		// joins keep buttons that have no user.
		Query q = getSession().createQuery(
			"FROM QuickLoginButton b LEFT JOIN FETCH b.user u LEFT JOIN FETCH u.party WHERE b.organizationUnit=:organizationUnit ORDER BY b.index"
		);
		q.setParameter("organizationUnit", organizationUnit);
		return q.list();
	}

	public QuickLoginButton findUnused(Party organizationUnit) {
		Criteria criteria = getSession().createCriteria(QuickLoginButton.class).
			add(Restrictions.eq("organizationUnit", organizationUnit)).
			add(Restrictions.isNull("user")).
			addOrder(Order.asc("index"));
		List<QuickLoginButton> l = criteria.list();
		// Ascending index order makes the first element the lowest free button; null means the
		// unit has none free.
		return l.isEmpty() ? null : l.get(0);
	}

	public QuickLoginButton find(Party organizationUnit, User user) {
		Criteria criteria = createCriteria().add(
			Restrictions.eq("organizationUnit", organizationUnit)).add(
			Restrictions.eq("user", user)
		);
		// uniqueResult gives null when no button of the unit holds this user and throws if more
		// than one does.
		return (QuickLoginButton) criteria.uniqueResult();
	}

	public List<QuickLoginButton> find(User user) {
		Criteria criteria = createCriteria().add(Restrictions.eq("user", user));

		return criteria.list();
	}
}
