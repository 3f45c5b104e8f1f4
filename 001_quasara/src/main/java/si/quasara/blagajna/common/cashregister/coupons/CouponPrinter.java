/*
 * Prints every coupon for one invoice, pairing each coupon with its print from CouponPrintFactory.
 */
package si.quasara.blagajna.common.cashregister.coupons;

import java.util.List;

import si.quasara.blagajna.order.data.Invoice;

public class CouponPrinter {

	private Invoice invoice;

	public CouponPrinter(Invoice invoice) {
		this.invoice = invoice;
	}

	public void doPrint() {
		List<Coupon> coupons = CouponFactory.getCoupons(invoice);
		for (Coupon coupon : coupons) {
			// The raw type lets any coupon be passed; the factory's class matching keeps each
			// typed print's parameter type compatible with the coupon.
			CouponPrint couponPrint = CouponPrintFactory.getCouponPrint(coupon);
			couponPrint.printCoupon(invoice, coupon);
		}
	}

}
