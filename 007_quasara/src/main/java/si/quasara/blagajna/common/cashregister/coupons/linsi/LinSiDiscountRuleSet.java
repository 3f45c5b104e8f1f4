/*
 * Supplies a coupon rule set with two Money-to-Discount entries and a 90-day coupon validity; it
 * accepts every invoice and keeps the inherited applicable-amount logic.
 */
package si.quasara.blagajna.common.cashregister.coupons.linsi;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import si.quasara.blagajna.common.cashregister.coupons.AbstractDiscountRuleSet;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.Invoice;

public class LinSiDiscountRuleSet extends AbstractDiscountRuleSet {

	/**
	 * Sorted by Money's natural order, so the 10 key precedes the 20 key whatever the insertion
	 * order; shared by all instances.
	 */
	private static final Map<Money, Discount> DISCOUNT_MAP = new TreeMap<Money, Discount>();

    private static final int VALIDITY_DAYS = 90;

	static {
		DISCOUNT_MAP.put(new Money("10"), new Discount(new BigDecimal(8)));
		DISCOUNT_MAP.put(new Money("20"), new Discount(new BigDecimal(10)));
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
        // No invoice is excluded.
        return true;
    }

}
