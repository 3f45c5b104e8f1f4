/*
 * Prints an invoice revision differences draft: a title, the current date and time, a blank line,
 * then one left/right line per data source row pairing the product type name with its quantity
 * difference. All printing happens in the constructor, so creating the object produces the output.
 * A JRException while reading rows is rethrown as a RuntimeException.
 */
package si.quasara.blagajna.order.report;

import java.util.Date;

import net.sf.jasperreports.engine.JRException;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.report.ReportData;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DraftDataSource;

public class DraftInvoiceLinesDifferencesReport extends DraftPrint {

    public DraftInvoiceLinesDifferencesReport(String posPrinter, ReportData reportData) {
        super(posPrinter);

        DraftDataSource dataSource = new DraftDataSource(reportData.getDataSource());

        println(I18n.i18n("InvoiceRevisionDifferences.Title"));
        println(I18n.i18n("InvoiceRevisionDifferences.printoutDateLabel") + " " +
                I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
        println();

        try {
            while (dataSource.next()) {
                // The name value is converted with toString(), so a null name throws
                // NullPointerException. The difference must be a Quantity or the cast fails.
                printlnLeftRight(dataSource.getFieldValue("productTypeName").toString(),
                        I18n.i18n((Quantity)dataSource.getFieldValue("quantityDifference")));
            }
        }
        catch (JRException e) {
            throw new RuntimeException(e);
        }
    }

}
