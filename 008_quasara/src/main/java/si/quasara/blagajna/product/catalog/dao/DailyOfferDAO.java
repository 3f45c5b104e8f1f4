/*
 * Looks up daily offers through the inherited criteria search. A new DAO is built for each
 * Hibernate session passed in, and nothing is cached between calls.
 */
package si.quasara.blagajna.product.catalog.dao;

import java.util.Date;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.DailyOffer;
import si.quasara.blagajna.product.catalog.data.DailyOfferType;
import si.quasara.common.dao.GenericDAO;

public class DailyOfferDAO extends GenericDAO<DailyOffer, Long> {

	private DailyOfferDAO(Session session) { 
		super(DailyOffer.class, session);
	}
	
	public static DailyOfferDAO getInstance(Session session) {
		return new DailyOfferDAO(session);
	}

	/**
	 * Passes one equality restriction to the inherited criteria search for each argument: date,
	 * type and organization unit.
	 */
	public List<DailyOffer> find(Date date, DailyOfferType type, Party organizationUnit) {
		return this.findByCriteria(
				Restrictions.eq("date", date),
				Restrictions.eq("type", type),
				Restrictions.eq("organizationUnit", organizationUnit)
			);
	}
}
