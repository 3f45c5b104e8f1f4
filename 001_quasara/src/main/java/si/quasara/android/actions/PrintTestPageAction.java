/*
 * Prints a test page on the current workstation's POS printer. The printer name decides the
 * printing path: a draft printer test page, the Adyen API test print, or otherwise a Jasper
 * report. The draft check runs first, so a name matching both draft and Adyen uses the draft path.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;

import si.quasara.blagajna.common.cashregister.paymentplugin.adyen.print.TestPagePrint;
import si.quasara.blagajna.common.data.PrintOptions;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.printer.DraftTestPage;
import si.quasara.common.draftprint.DraftPrinterModel;
import si.quasara.common.util.JasperTestPage;
import si.quasara.common.util.JasperUtils;
import si.quasara.common.util.NoPrinterException;
import si.quasara.common.util.PrintUtils;

public class PrintTestPageAction extends WriteAction {

    public PrintTestPageAction(CsvWriter csvWriter) {
        super(csvWriter);
    }

    @Override
    public void execute() throws IOException {

        String printerName = getPosPrinter();

        if (PrintUtils.isDraftPrinter(printerName)) {
            DraftTestPage testPage = new DraftTestPage(printerName, printerName, DraftPrinterModel.getPrinterModel(printerName), true);
            testPage.printToDraftPrinter(printerName);
        } else if (PrintUtils.isAdyenApiPrinter(printerName)) {
            new TestPagePrint().print();
        } else {
            JasperTestPage testPage = new JasperTestPage(printerName, printerName);
            // The printer name and the organization unit's A4 receipt logo setting go into the
            // print options; the remaining flags are fixed.
            JasperUtils.printReport(null, testPage, false, new PrintOptions(false, false, OrganizationUnitSettings.getInstance().isLogoUsedOnA4Receipt(), false, printerName, true, false));
        }
    }

    /**
     * Throws NoPrinterException instead of returning null, so execute never reaches the printer
     * checks without a name.
     */
    private static String getPosPrinter() {
        String printer = Workstation.currentWorkstation().getPosPrinter();

        if (printer == null) {
            throw new NoPrinterException(true);
        }
        return printer;
    }

}
