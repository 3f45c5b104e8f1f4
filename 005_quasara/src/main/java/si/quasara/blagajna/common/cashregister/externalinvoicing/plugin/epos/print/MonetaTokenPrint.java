/*
 * Prints a Moneta token slip on the PosPrinter: a title, an instruction, the token in double size,
 * and a line with the date and the total. It reads the "total", "token" and "date" entries from
 * the parameters map.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos.print;

import java.util.Map;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.printer.Print;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.common.i18n.I18n;

public class MonetaTokenPrint extends Print {

    public MonetaTokenPrint(PosPrinter printer, Map<String,Object> parameters) {
        super(printer, parameters);
    }
    
    public void printMonetaToken() {

        // The cast throws ClassCastException if "total" is not a Money. A missing key gives null,
        // which fails at total.toString() below.
        Money total = (Money)parameters.get("total");

        printer.printCenterDoubleHeight(I18n.i18n("EposPlugin.Title", "Epos transaction form"));
        printer.newLine();
        printer.newLine();
        printer.printCenter(I18n.i18n("EposPlugin.PayWithMoneta.EnterToken", "Enter the code below and press call"));
        printer.newLine();
        printer.newLine();
        printer.printCenterDoubleSize((String)parameters.get("token"));
        printer.newLine();
        printer.newLine();

        printer.printlnLeftRight(I18n.i18n("EposPlugin.PayWithMoneta.Date","Date:") + " " + parameters.get("date"),
            I18n.i18n("EposPlugin.PayWithMoneta.Total","Total:") + " "+total.toString());

        print(false);
    }
}
