/*
 * Common contract for a slip printer: print one electronic payment slip, and expose the PosPrinter
 * that slip layouts write to.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common.print;

import si.quasara.blagajna.order.data.ElectronicPaymentSlip;
import si.quasara.blagajna.sale.report.PosPrinter;

public interface SlipPrinter {

    void print(ElectronicPaymentSlip paymentSlip);

    PosPrinter getPosPrinter();
}
