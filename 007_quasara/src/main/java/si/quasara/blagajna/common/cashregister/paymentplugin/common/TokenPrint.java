/*
 * Prints a payment token slip: a centred double-height title, the instructions, the token itself
 * as drawn by the subclass, then the total and date lines, and finally hands off to the inherited
 * print(false). Subclasses supply the three abstract pieces, and the printer and parameters come
 * from the QrCodePrint superclass.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common;

import java.util.Map;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.printer.QrCodePrint;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.common.i18n.I18n;

/**
 * Can be used for POS token printing
 */
public abstract class TokenPrint extends QrCodePrint {

    public TokenPrint(PosPrinter printer, Map<String, Object> parameters) {
        super(printer, parameters);
    }

    public void print() {
        // The map must hold a Money under "total", or total.toString() below throws
        // NullPointerException. "date" is printed as given, so a missing date prints as "null".
        Money total = (Money) parameters.get("total");

        printer.printCenterDoubleHeight(getTitle());
        printer.newLine();
        printer.newLine();
        printer.printCenter(getInstructions());
        printer.newLine();
        printer.newLine();
        printTokenValue(printer);
        printer.newLine();
        printer.newLine();
        printer.println(I18n.i18n("mBillsPlugin.Total", "Total:") + " " + total.toString());
        printer.println(I18n.i18n("mBillsPlugin.Date", "Date:") + " " + parameters.get("date"));

        printer.newLine();
        printer.newLine();
        printer.newLine();
        print(false);
    }

    protected abstract void printTokenValue(PosPrinter printer);
    
    protected abstract String getInstructions();

    protected abstract String getTitle();
}
