/*
 * Common type for coupons, each exposing the code string that identifies it.
 */
package si.quasara.blagajna.common.cashregister.coupons;

public interface Coupon {

    String getCode();

}
