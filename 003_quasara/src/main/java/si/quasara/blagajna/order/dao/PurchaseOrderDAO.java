/*
 * Queries purchase orders through a GenericDAO bound to the Hibernate session passed to
 * getInstance. A new DAO is made per call, so it is tied to that session's lifetime.
 */
package si.quasara.blagajna.order.dao;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.order.data.PurchaseOrder;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.dao.GenericDAO;
import si.quasara.common.data.DateTimeInterval;

public class PurchaseOrderDAO extends GenericDAO<PurchaseOrder, Long> {

	private PurchaseOrderDAO(final Session session) {
		super(PurchaseOrder.class, session);
	}

	public static PurchaseOrderDAO getInstance(final Session session) {
		return new PurchaseOrderDAO(session);
	}

	@SuppressWarnings("unchecked")
	public List<PurchaseOrder> find(DateTimeInterval dateInterval, Party vendorParty) {
        // "1=1" lets every optional condition start with AND. The vendor clause is added only for
        // a non-null vendor. The date clause uses the prefix "cr_date", and the binding below must
        // use the same prefix so the placeholders match.
        Query query = getSession().createQuery(
			"FROM PurchaseOrder o "
			+" WHERE 1=1 "
	        + (vendorParty != null ? (" AND o.vendorParty = :vendor ") : "")
			+" "+queryStringFromDateInterval(dateInterval, "o.createdTimestamp", "cr_date", "AND")
        );
		queryParametersFromDateInterval(dateInterval, "cr_date", query);
		if (vendorParty != null) {
			query.setParameter("vendor", vendorParty);
		}
		return query.list();
	}

}
