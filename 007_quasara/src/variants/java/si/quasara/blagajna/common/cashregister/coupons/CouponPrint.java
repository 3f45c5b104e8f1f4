/*
 * Base for printers of one coupon type; the type parameter ties printCoupon to the coupon class it
 * can print.
 */
package si.quasara.blagajna.common.cashregister.coupons;

import java.util.Map;

import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.printer.Print;
import si.quasara.blagajna.sale.report.PosPrinter;

public abstract class CouponPrint<COUPON extends Coupon> extends Print {

    public CouponPrint(PosPrinter printer, Map<String, Object> parameters) {
        super(printer, parameters);
    }

    /**
     * Receives the invoice the coupon was issued for, so the printout can use its data.
     */
    public abstract void printCoupon(Invoice invoice, COUPON coupon);

}
