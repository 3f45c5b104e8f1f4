/*
 * Rule that grants nothing: getDiscount returns null and handleDiscount changes nothing, so
 * callers must accept a null discount.
 */
package si.quasara.blagajna.card.plugin.rules;

import org.hibernate.Session;

import si.quasara.blagajna.card.data.Card;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;

public class DummyDiscountRule implements DiscountRule {

	@Override
	public Discount getDiscount(Money balanceAmount) {
		return null;
	}

	@Override
	public void handleDiscount(Card card, Money balanceAmount, Session session) {
	}

}
