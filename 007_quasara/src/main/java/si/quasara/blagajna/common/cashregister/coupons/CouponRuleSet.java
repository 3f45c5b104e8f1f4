/*
 * Marker interface with no methods; DiscountRuleSet extends it to add discount rules.
 */
package si.quasara.blagajna.common.cashregister.coupons;

public interface CouponRuleSet {

}
