/*
 * Prints every coupon an invoice earns, in the order CouponFactory lists them, each with the print
 * object chosen for its type.
 */
package si.quasara.blagajna.common.cashregister.coupons;

import si.quasara.blagajna.order.data.Invoice;

public class CouponPrinter {

    private Invoice invoice;

    public CouponPrinter(Invoice invoice) {
        this.invoice = invoice;
    }

    public void doPrint() {
        for (Coupon coupon : CouponFactory.getCoupons(invoice)) {
            CouponPrint couponPrint = CouponPrintFactory.getCouponPrint(coupon);
            // Skips coupons for which no print type exists.
            if (couponPrint != CouponPrintFactory.DUMMY_PRINT) {
                couponPrint.printCoupon(invoice, coupon);
            }
        }
    }
}
