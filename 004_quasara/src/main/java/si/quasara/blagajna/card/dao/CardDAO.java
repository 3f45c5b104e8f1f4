/*
 * Loads cards through the generic DAO and adds a lookup by the card's own identifier string.
 */
package si.quasara.blagajna.card.dao;

import org.hibernate.Session;
import org.hibernate.criterion.Expression;

import si.quasara.blagajna.card.data.Card;
import si.quasara.common.dao.GenericDAO;

public class CardDAO extends GenericDAO<Card, Long> {

	private CardDAO(Session session) {
		super(Card.class, session);
	}
	
	public static CardDAO getInstance(Session session) {
		return new CardDAO(session);
	}

	/**
	 * The search matches the cardId column, not the Long primary key, and skips cards marked
	 * deleted. It returns null when nothing matches.
	 */
	public Card findById(String id) {
		return (Card)createCriteria()
			.add(Expression.eq("cardId", id))
			.add(Expression.eq("deleted", false))
			.uniqueResult();
	}
	
}
