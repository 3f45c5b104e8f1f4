/*
 * Slip printer used when no payment plugin method is given: it prints nothing and returns no
 * PosPrinter.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common.print;

import si.quasara.blagajna.order.data.ElectronicPaymentSlip;
import si.quasara.blagajna.sale.report.PosPrinter;

public class DummySlipPrinter implements SlipPrinter {

    @Override
    public void print(ElectronicPaymentSlip paymentSlip) {
        // do nothing
    }

    @Override
    public PosPrinter getPosPrinter() {
        // Callers must cope with null here, because nothing is available to print to.
        return null;
    }
}
