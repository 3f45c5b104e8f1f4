/*
 * Finds where the current card bonus period begins, using the stored period boundaries.
 */
package si.quasara.blagajna.card.dao;

import java.util.Date;

import org.hibernate.Session;

import si.quasara.blagajna.card.data.CardBonusPeriod;
import si.quasara.common.dao.GenericDAO;

public class CardBonusPeriodDAO extends GenericDAO<CardBonusPeriod, Long> {

	private CardBonusPeriodDAO(Session session) {
		super(CardBonusPeriod.class, session);
	}
	
	public static CardBonusPeriodDAO getInstance(Session session) {
		return new CardBonusPeriodDAO(session);
	}
	
	/**
	 * The result is the latest boundary strictly before now. With boundaries at two past dates, it
	 * returns the later one. With no past boundary, it returns the epoch, Date(0).
	 */
	public Date getCurrentPeriodStartDate() {
		Date boundaryDate = (Date)getSession().createQuery("SELECT cbp.boundaryDate FROM CardBonusPeriod cbp WHERE cbp.boundaryDate < :now ORDER BY cbp.boundaryDate DESC")
			.setParameter("now", new Date())
			.setMaxResults(1)
			.uniqueResult();
		return boundaryDate == null ? new Date(0) : boundaryDate;
	}	
	
}
