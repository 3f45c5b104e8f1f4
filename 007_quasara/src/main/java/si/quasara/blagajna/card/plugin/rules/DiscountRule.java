/*
 * Maps a card's monetary balance to a customer discount and applies that discount within a
 * caller's Hibernate session.
 */
package si.quasara.blagajna.card.plugin.rules;

import org.hibernate.Session;

import si.quasara.blagajna.card.data.Card;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;

public interface DiscountRule {
	
	/**
	 * Discount for given monetary balance amount
	 */
	Discount getDiscount(Money balanceAmount);
	
	void handleDiscount(Card card, Money balanceAmount, Session session);

}
