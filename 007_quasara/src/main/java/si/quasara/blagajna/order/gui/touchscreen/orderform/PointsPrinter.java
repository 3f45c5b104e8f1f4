/*
 * Prints a points slip on the current workstation. printPoints puts the points and a formatted
 * current timestamp into a parameter map, picks a printer object for the workstation's configured
 * POS printer, and hands both to PointsPluginPrint.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.pointsplugin.PointsPluginPrint;
import si.quasara.blagajna.order.report.MgPosFastReportBuilder;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.PrintUtils;

public class PointsPrinter {

    public void printPoints(int points) {
        // Only zero is skipped. Any other value, negative included, goes on to print.
        if (points == 0) {
            return;
        }
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("points", points);
        parameters.put("date", I18n.getDateFormat(DateFormatKey.SHORT_DATETIME_ZEROPAD).format(new Date()));
        // The same map goes to the report builder, when one is chosen, and to PointsPluginPrint.
        PosPrinter printer = getPosPrinter(Workstation.currentWorkstation().getPosPrinter(), parameters);
        PointsPluginPrint pluginPrint = new PointsPluginPrint(printer, parameters);
        pluginPrint.printPoints();
    }
    
    private PosPrinter getPosPrinter(String posPrinter, Map<String, Object> parameters) {
        // A draft printer name yields a DraftPrint bound to that name. Any other name yields a
        // report builder fed the parameter map, and the name itself is not passed on.
        boolean isDraftPrinter = PrintUtils.isDraftPrinter(posPrinter);
        return isDraftPrinter ? new DraftPrint(posPrinter) :
                new MgPosFastReportBuilder(parameters);
    }
}
