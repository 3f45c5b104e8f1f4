/*
 * Discount schedule used when issuing, valuing, printing and redeeming coupons: tiers by
 * threshold, the tier for an invoice, and how many days a coupon stays valid.
 */
package si.quasara.blagajna.common.cashregister.coupons;

import java.util.Map;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.Invoice;

public interface DiscountRuleSet extends CouponRuleSet {

    /**
     * Must iterate in ascending threshold order; calculateDiscount and the printed tier list
     * depend on it.
     */
    Map<Money, Discount> getSortedDiscountsMap();

    Discount getDiscount(Invoice invoice);

    int getCouponValidityDays();

}
