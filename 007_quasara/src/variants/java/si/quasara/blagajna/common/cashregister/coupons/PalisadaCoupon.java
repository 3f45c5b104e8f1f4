/*
 * Coupon whose code comes from the shared code generator, built from the invoice id as serial, the
 * invoice timestamp and a fixed product id.
 */
package si.quasara.blagajna.common.cashregister.coupons;

import si.quasara.blagajna.order.data.Invoice;

public class PalisadaCoupon implements Coupon {

    /**
     * Written into the last 8-bit field of the code.
     */
    public static final int PRODUCT_ID = 1;
    private final Invoice invoice;

    public PalisadaCoupon(Invoice invoice) {
        this.invoice = invoice;
    }

    @Override
    public String getCode() {
        return PalisadaCodeGenerator.getInstance().generate(invoice.getId(), invoice.getDocumentTimestamp(), PRODUCT_ID);
    }

}
