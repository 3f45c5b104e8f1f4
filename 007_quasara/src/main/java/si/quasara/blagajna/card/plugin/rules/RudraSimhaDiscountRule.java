/*
 * Tiered discount rule: the card balance is matched against fixed thresholds, and handleDiscount
 * stores the matching discount on the customer of the card's party.
 */
package si.quasara.blagajna.card.plugin.rules;

import java.math.BigDecimal;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.hibernate.Session;

import si.quasara.blagajna.card.data.Card;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.party.data.common.Party;

public class RudraSimhaDiscountRule implements DiscountRule {

	/**
	 * Thresholds sorted by Money's ordering, each mapped to the discount that applies from that
	 * amount upward.
	 */
	private static final SortedMap<Money, Discount> DISCOUNTS_MAP = new TreeMap<Money, Discount>();
	public static final Discount MIN_DISCOUNT = new Discount(new BigDecimal(5));

	static {
		DISCOUNTS_MAP.put(new Money((BigDecimal.ZERO)), MIN_DISCOUNT);
		DISCOUNTS_MAP.put(new Money("100"), new Discount(new BigDecimal(7)));
		DISCOUNTS_MAP.put(new Money("200"), new Discount(new BigDecimal(9)));
		DISCOUNTS_MAP.put(new Money("500"), new Discount(new BigDecimal(13)));
		DISCOUNTS_MAP.put(new Money("3000"), new Discount(new BigDecimal(22)));
	}
	
	@Override
	public Discount getDiscount(Money balanceAmount) {
		// Walks the thresholds in ascending order and keeps the last one the balance reaches, so
		// 250 passes 0, 100 and 200 and gives 9. A null or negative balance keeps MIN_DISCOUNT.
		Discount discount = MIN_DISCOUNT;
		if (balanceAmount!=null) {
    		for (Map.Entry<Money, Discount> entry : DISCOUNTS_MAP.entrySet()) {
    			Money money = entry.getKey();
    			if (balanceAmount.compareTo(money) >= 0) {
    				discount = entry.getValue();
    			}
    		}
		}
		return discount;			
	}

	@Override
	public void handleDiscount(Card card, Money balanceAmount, Session session) {
		// Loads the party by id in the given session, where the save then happens.
		Party party = (Party) session.load(Party.class, card.getParty().getId());
		party.getCustomer().setDiscount(getDiscount(balanceAmount));
		party.save(session);
	}
	
}
