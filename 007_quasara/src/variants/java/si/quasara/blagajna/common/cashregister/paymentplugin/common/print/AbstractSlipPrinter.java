/*
 * Chooses the printer object for plugin slips from the current workstation's POS printer setting.
 * The printer name is read in the field initializer, which runs before the constructor body, so
 * the name is already set when the draft-printer check runs once at construction.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common.print;

import java.util.HashMap;
import java.util.Map;

import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.report.MgPosFastReportBuilder;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.common.util.PrintUtils;

/**
 *
 * Use it in plugins to get current POS printer.
 */
public class AbstractSlipPrinter {

    private final boolean isDraftPrinter;
    private final String posPrinter = Workstation.currentWorkstation().getPosPrinter();

    public AbstractSlipPrinter() {
        isDraftPrinter = PrintUtils.isDraftPrinter(posPrinter);
    }

    public PosPrinter getPosPrinter() {
        final Map<String, Object> parameters = new HashMap<>();
        // Each call returns a new printer: a DraftPrint for that printer name, or otherwise a
        // MgPosFastReportBuilder with an empty parameter map.
        return isDraftPrinter ? new DraftPrint(posPrinter) : new MgPosFastReportBuilder(parameters);
    }
}
