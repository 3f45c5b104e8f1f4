/*
 * Data access for DailyOffer entities in one Hibernate session; getInstance returns a new DAO on
 * each call, with only GenericDAO's operations.
 */
package si.quasara.blagajna.product.catalog.dao;

import org.hibernate.Session;

import si.quasara.blagajna.product.catalog.data.DailyOffer;
import si.quasara.common.dao.GenericDAO;

public class DailyOfferDAO extends GenericDAO<DailyOffer, Long> {

	private DailyOfferDAO(Session session) {
		super(DailyOffer.class, session);
	}

	public static DailyOfferDAO getInstance(Session session) {
		return new DailyOfferDAO(session);
	}
}
