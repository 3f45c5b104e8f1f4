/*
 * Picks the receipt printer implementation for the current workstation. A printer name that
 * PrintUtils reports as a draft printer gets a DraftPrint bound to that name; any other name gets
 * an MgPosFastReportBuilder fed with the parameters.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common;

import java.util.Collections;
import java.util.Map;

import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.report.MgPosFastReportBuilder;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.common.util.PrintUtils;

public class PosPrinterProvider {

    public PosPrinter getPosPrinter() {
        // Callers with nothing to pass to the report builder get an empty map.
        return getPosPrinter(Collections.EMPTY_MAP);
    }

    public PosPrinter getPosPrinter(Map<String, Object> parameters) {

        String posPrinter = Workstation.currentWorkstation().getPosPrinter();
        return getPosPrinter(posPrinter, parameters);
    }

    public PosPrinter getPosPrinter(String posPrinter, Map<String, Object> parameters) {

        final boolean isDraftPrinter = PrintUtils.isDraftPrinter(posPrinter);

        // Only the report builder receives the parameters; the draft printer is built from the
        // name alone.
        return isDraftPrinter ? new DraftPrint(posPrinter) : new MgPosFastReportBuilder(parameters);
    }
}
