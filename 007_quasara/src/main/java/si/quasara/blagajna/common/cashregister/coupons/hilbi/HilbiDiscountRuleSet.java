/*
 * Supplies a coupon rule set with one Money-to-Discount entry, a 60-day coupon validity and no
 * invoice restriction, all as constants handed to AbstractDiscountRuleSet.
 */
package si.quasara.blagajna.common.cashregister.coupons.hilbi;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import si.quasara.blagajna.common.cashregister.coupons.AbstractDiscountRuleSet;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.Invoice;

public class HilbiDiscountRuleSet extends AbstractDiscountRuleSet {

	/**
	 * TreeMap keeps keys in Money's natural order, so the map returned below is already sorted; it
	 * is filled once in the static block and shared by all instances.
	 */
	private static final Map<Money, Discount> DISCOUNT_MAP = new TreeMap<Money, Discount>();

    private static final int VALIDITY_DAYS = 60;

	static {
		DISCOUNT_MAP.put(new Money("5"), new Discount(new BigDecimal(4)));
	}

    @Override
	public Map<Money, Discount> getSortedDiscountsMap() {
		return DISCOUNT_MAP;
	}

    @Override
    public int getCouponValidityDays() {
        return VALIDITY_DAYS;
    }

    @Override
    protected boolean isDiscountApplicable(Invoice invoice) {
        // Every invoice qualifies.
        return true;
    }

}
