/*
 * Describes one set of coupon rules: the amount tiers and their discounts, the discount an invoice
 * earns, and how many days a coupon stays valid. It also supplies footer lines and the weekdays on
 * which a coupon may be redeemed.
 */
package si.quasara.blagajna.common.cashregister.coupons;

import java.util.List;
import java.util.Map;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.common.data.DayOfWeek;

public interface DiscountRuleSet extends CouponRuleSet {

	/** discounts keyed by the minimum amount, sorted ascending by amount */
	Map<Money, Discount> getSortedDiscountsMap();

	Discount getDiscount(Invoice invoice);

	/**
	 * Counted from the invoice timestamp both when printing the coupon and when validating it.
	 */
	int getCouponValidityDays();

	List<String> getFooterLines();

	List<DayOfWeek> getRedeemValidDayOfWeekList();
}
