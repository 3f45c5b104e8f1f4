/*
 * Common contract for printable coupons: a label, a code and how the code is printed.
 */
package si.quasara.blagajna.common.cashregister.coupons;

public interface Coupon {
	String getLabel();

	String getCode();

	CouponPrintType getPrintType();

}
