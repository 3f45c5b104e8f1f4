/*
 * Supplies a payment step that leaves the invoice unused and hands the work wholly to the sales
 * order.
 */
package si.quasara.integration;

import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.SalesOrder;

public class AddDefaultPaymentOrderDecorator implements AddPaymentSalesOrderDecorator {

    /**
     * Shared instance; the class keeps no per-instance state.
     */
    public static final AddDefaultPaymentOrderDecorator INSTANCE = new AddDefaultPaymentOrderDecorator();

    @Override
    public void addPayment(SalesOrder order, Invoice invoice) {
        order.addDefaultPaymentIfMissing();
    }

}
