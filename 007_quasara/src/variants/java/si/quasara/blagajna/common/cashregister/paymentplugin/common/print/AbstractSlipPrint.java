/*
 * Base class for plugin slip prints: each one is a Print on the given POS printer that starts with
 * its own new, empty parameter map.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common.print;

import java.util.HashMap;

import si.quasara.blagajna.printer.Print;
import si.quasara.blagajna.sale.report.PosPrinter;

public abstract class AbstractSlipPrint extends Print {

    public AbstractSlipPrint(PosPrinter printer) {
        super(printer, new HashMap<>());
    }
}
