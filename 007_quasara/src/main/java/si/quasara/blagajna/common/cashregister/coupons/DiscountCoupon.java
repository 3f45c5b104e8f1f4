/*
 * Coupon that also reports a money amount to subtract from an order.
 */
package si.quasara.blagajna.common.cashregister.coupons;

import si.quasara.blagajna.common.data.Money;

public interface DiscountCoupon extends Coupon {

    Money getDiscountValue();

}
