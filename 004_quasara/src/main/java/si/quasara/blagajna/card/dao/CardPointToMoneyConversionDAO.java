/*
 * Gives generic session-bound access to card point to money conversion records.
 */
package si.quasara.blagajna.card.dao;

import org.hibernate.Session;

import si.quasara.blagajna.card.data.CardPointToMoneyConversion;
import si.quasara.common.dao.GenericDAO;

public class CardPointToMoneyConversionDAO extends GenericDAO<CardPointToMoneyConversion, Long> {

	private CardPointToMoneyConversionDAO(Session session) {
		super(CardPointToMoneyConversion.class, session);
	}
	
	public static CardPointToMoneyConversionDAO getInstance(Session session) {
		return new CardPointToMoneyConversionDAO(session);
	}
}
