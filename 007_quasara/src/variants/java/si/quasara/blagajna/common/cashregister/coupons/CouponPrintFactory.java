/*
 * Maps a coupon to a print object by its runtime class and picks the output device from the
 * current workstation's printer setting. Each call builds a fresh print object and device.
 */
package si.quasara.blagajna.common.cashregister.coupons;

import java.util.HashMap;

import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.report.MgPosFastReportBuilder;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.common.util.PrintUtils;

public class CouponPrintFactory {

    /**
     * Shared no-op print with no printer, returned for unknown coupon types; callers recognize it
     * by identity and skip it.
     */
    public static final CouponPrint DUMMY_PRINT = new CouponPrint(null, new HashMap<String, Object>()) {
        @Override
        public void printCoupon(Invoice invoice, Coupon coupon) {}
    };

    public static CouponPrint getCouponPrint(Coupon coupon) {
        if (coupon instanceof DiscountCouponImpl) {
            return new DiscountCouponPrint(getPosPrinter(), new HashMap<String, Object>());
        } else if(coupon instanceof PalisadaCoupon) {
            return new PalisadaCouponPrint(getPosPrinter(), new HashMap<String, Object>());
        }
        return DUMMY_PRINT;
    }

    private static PosPrinter getPosPrinter() {
        String posPrinter = Workstation.currentWorkstation().getPosPrinter();
        boolean isDraftPrinter = PrintUtils.isDraftPrinter(posPrinter);
        // A draft printer name gets a DraftPrint for that name; any other name gets the report
        // builder.
        return isDraftPrinter ? new DraftPrint(posPrinter) : new MgPosFastReportBuilder(new HashMap<String, Object>());
    }
}
