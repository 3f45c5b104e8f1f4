/*
 * Base for slip layouts. It binds the Print to the PosPrinter chosen by the given SlipPrinter with
 * an empty parameter map, and subclasses write one slip through printSlip.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common.print;

import java.util.HashMap;

import si.quasara.blagajna.order.data.ElectronicPaymentSlip;
import si.quasara.blagajna.printer.Print;

public abstract class AbstractSlipPrint extends Print {

    public AbstractSlipPrint(SlipPrinter printer) {
        super(printer.getPosPrinter(), new HashMap<>());
    }

    public abstract void printSlip(ElectronicPaymentSlip paymentSlip, boolean preview);
}
