/*
 * Shared base for Z-report receipt prints. It wraps the given Jasper data source in a
 * DraftDataSource and prints a common header block from the parameters map. The block holds the
 * header text, a rule, the title, an optional extra title and the sales begin date. The end date
 * is added only when the organization-unit setting asks for it.
 */
package si.quasara.blagajna.sale.report;

import java.util.Iterator;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.printer.Print;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.DraftDataSource;
import si.quasara.common.util.StringUtils;

public abstract class ZPrint extends Print {

    /**
     * Subclasses read their rows through this wrapper instead of the raw data source.
     */
    protected final DraftDataSource myDataSource;

    protected ZPrint(Map<String, Object> parameters, JRDataSource dataSource, PosPrinter printer) {
        super(printer, parameters);

        myDataSource = new DraftDataSource(dataSource);
    }

    protected void printHeaderTitleAndSaleDates() {
        // Parameters are cast to String, so a non-String value under these keys throws
        // ClassCastException.
        printHeader(printer, ((String) parameters.get("header")));
        printer.printSingleLine();
        printer.println((String) parameters.get("titleLabel"));

        String additionalTitle = (String) parameters.get("additionalTitle");
        // A null or empty extra title prints nothing, not even a blank line.
        if (additionalTitle != null && !additionalTitle.isEmpty()) {
            printer.println(additionalTitle);
        }
        printer.printlnLeftRight(
                I18n.i18n("ZReportProductTypeGroupsSubReport.salesBeginDate"),
                (String) parameters.get("beginSalesDate"));
        if (OrganizationUnitSettings.getInstance().isPrintSalesIntervalOnZReport()) {
            printer.printlnLeftRight(
                    I18n.i18n("ZReportProductTypeGroupsSubReport.salesEndDate"),
                    (String) parameters.get("finishSalesDate"));
        }
    }

    /**
     * Prints each line of header centred: a line starting with "#" loses that character and prints
     * double height, so "#Title" prints "Title"; any other line prints compact.
     */
    public static void printHeader(PosPrinter printer, String header) {
        Iterator<String> iterator = StringUtils.splitMultiLineString(header).iterator();
        while (iterator.hasNext()) {
            String line = iterator.next();
            boolean printDoubleSize = line.startsWith("#");
            if (printDoubleSize) {
                line = line.substring(1);
                printer.printCenterDoubleHeight(line);
            } else {
                printer.printCenterCompact(line);
            }
            // In draft mode each header line gets an extra newline.
            if (printer.isDraft()) {
                printer.newLine();
            }
        }
    }
}
