/*
 * Renders a preparation-lines report as plain text for a POS printer, building the whole printout
 * inside the constructor with the DraftPrint print helpers. It writes a header from the report
 * parameters map, then one block per data-source row grouped under course headings, then an
 * optional signature line and customer block, and it ends with blank lines.
 * OrganizationUnitSettings flags decide whether the time, date, table and product lines are
 * printed larger. Labels come from the bundle for the organization unit's locale.
 */
package si.quasara.blagajna.order.data;

import java.util.Map;

import net.sf.jasperreports.engine.JRException;

import si.quasara.blagajna.common.Branding;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.I18nBundle;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.common.draftprint.DraftPrinterCommand;
import si.quasara.common.util.DraftDataSource;
import si.quasara.common.util.StringUtils;

public class DraftPreparationLinesReport extends DraftPrint {

    /**
     * Resolved after the DraftPrint constructor has run, so the locale in effect when the report
     * is built decides every label.
     */
    private I18nBundle i18n = I18n.getI18nBundle(OrganizationUnitSettings.getInstance().getLocale());

    public DraftPreparationLinesReport(String posPrinter, PreparationLinesReportData reportData) {
        super(posPrinter);

        println();

        Map<String, Object> parameters = reportData.getParameters();

        // Header rows print only for parameters that are present, while orderTime and orderDate
        // below are always printed.
        if (parameters.get("number") != null) {
            printlnLeftRight(i18n.i18n("PreparationLinesReport.numberLabel"), getParameterAsString(parameters, "number"), true, true);
        }

        if (parameters.get("orderPreparationPoint") != null) {
            printlnLeftRight(i18n.i18n("PreparationLinesReport.orderPreparationPoint"), getParameterAsString(parameters, "orderPreparationPoint"));
        }

        if (parameters.get("orderedBy") != null) {
            printlnLeftRight(i18n.i18n("PreparationLinesReport.OrderedByLabel"), getParameterAsString(parameters, "orderedBy"));
        }

        printlnLeftRight(i18n.i18n("PreparationLinesReport.orderTime", "Order time:"), getParameterAsString(parameters, "orderTime"),
                         true, OrganizationUnitSettings.getInstance().isPreparationLinesReportBiggerTime());
        printlnLeftRight(i18n.i18n("PreparationLinesReport.orderDate", "Order date:"), getParameterAsString(parameters, "orderDate"), true,
                         OrganizationUnitSettings.getInstance().isPreparationLinesReportBiggerDate());
        println();

        if (parameters.get("servicePoints") != null) {
            printlnLeftRight(i18n.i18n("PreparationLinesReport.servicePoints"), getParameterAsString(parameters, "servicePoints"), true,
                             OrganizationUnitSettings.getInstance().isPreparationLinesReportBiggerTable());
        }

        // Descriptions that are blank or whitespace only are skipped.
        if (parameters.get("description") != null && parameters.get("description").toString().trim().length() > 0) {
            println(i18n.i18n("PreparationLinesReport.description") + " " + parameters.get("description").toString());
        }

        // numberOfGuests must hold an integer string, because a non-numeric value throws
        // NumberFormatException from parseInt and aborts the whole printout. A count of 0 prints
        // no row.
        if (parameters.get("numberOfGuests") != null && Integer.parseInt(getParameterAsString(parameters, "numberOfGuests")) > 0) {
            printlnLeftRight(i18n.i18n("PreparationLinesReport.numberOfGuests", "Number of guests:"), parameters.get("numberOfGuests").toString());
        }

        println();

        try {
            // A heading is printed whenever a row's course differs from the previous row's course,
            // so rows of one course split by another course repeat the heading. Rows with no
            // course stay under the last heading.
            DraftDataSource dataSource = new DraftDataSource(reportData.getDataSource());
            String course = null;
            while (dataSource.next()) {
                if (dataSource.getFieldValue("course") != null && !dataSource.getFieldValue("course").equals(course)) {
                    course = dataSource.getFieldValue("course").toString();
                    printSingleLine();
                    println();
                    println(i18n.i18n("PreparationLinesReport.course") + " " + course);
                    println();
                }
                Money grossUnitPrice = (Money) dataSource.getFieldValue("grossUnitPrice");
                // Every row must carry isQuantityPositive, because unboxing a null throws. Rows
                // with a negative quantity print in red where the printer supports it.
                boolean isQuantityNegative = !(Boolean) dataSource.getFieldValue("isQuantityPositive");

                if (isQuantityNegative) {
                    redColorOnIfPossible();
                    // With MicroPos branding, a STORNO line is also printed above the product.
                    if (Branding.isMicroPos()) {
                        printDoubleSizeIfNecessary("STORNO", OrganizationUnitSettings.getInstance().isPreparationLinesReportBiggerProduct());
                        println();
                    }
                }

                printDoubleSizeIfNecessary(dataSource.getFieldValue("quantity").toString() + " x ", OrganizationUnitSettings.getInstance().isPreparationLinesReportBiggerProduct());
                printDoubleSizeIfNecessary(dataSource.getFieldValue("productName").toString(), OrganizationUnitSettings.getInstance().isPreparationLinesReportBiggerProduct());
                // Without a gross unit price the price part is left out; otherwise it prints the
                // localized amount and the currency code in parentheses.
                print(grossUnitPrice == null ? "" : " (" + grossUnitPrice.toLocalizedAmountString() + " " + grossUnitPrice.getCurrency().getCode() + ")");

                println();

                // Red is switched off only after the line break, so the whole product line,
                // including the price, is colored.
                if (isQuantityNegative) {
                    redColorOffIfPossible();
                }

                // Comments and catalog descriptions are indented four spaces, and only the comment
                // follows the larger-product setting.
                if (dataSource.getFieldValue("comment") != null && dataSource.getFieldValue("comment").toString().trim().length() > 0) {
                    printDoubleSizeIfNecessary("    " + dataSource.getFieldValue("comment"), OrganizationUnitSettings.getInstance().isPreparationLinesReportBiggerProduct());
                    println();
                }

                if (dataSource.getFieldValue("catalogProductDescription") != null && dataSource.getFieldValue("catalogProductDescription").toString().trim().length() > 0) {
                    println("    " +  dataSource.getFieldValue("catalogProductDescription"));
                }

            }
        } catch (JRException e) {
            // A data-source failure is rethrown unchecked, so the constructor fails and no partial
            // report is returned.
            throw new RuntimeException(e);
        }

        // Printed only when the parameter is Boolean.TRUE; an absent or false value skips it.
        if (parameters.get("showReceivedLine") == Boolean.TRUE) {
            println();
            println();
            String label = i18n.i18n("PreparationLinesReport.ReceivedLine") + " ";
            // Underscores fill the rest of the print width: with a width of 42 and a 12-character
            // label, 30 underscores follow.
            println(label + StringUtils.repeatChar('_', width - label.length()));
        }

        // showCustomer must be set, because a null value throws when unboxed.
        if ((Boolean) parameters.get("showCustomer")) {
            println();
            special(DraftPrinterCommand.BOLD_ON);
            print(i18n.i18n("PreparationLinesReport.CustomerLabel", "Customer:"));
            special(DraftPrinterCommand.BOLD_OFF);
            println();
            // The name is printed as given, while the address lines, post and phone are each
            // skipped when null or empty.
            println((String) parameters.get("customerName"));
            String addressLine1 = (String) parameters.get("customerAddress1");
            String addressLine2 = (String) parameters.get("customerAddress2");
            if (addressLine1 != null && !addressLine1.isEmpty()) {
                println(addressLine1);
            }
            if (addressLine2 != null && !addressLine2.isEmpty()) {
                println(addressLine2);
            }
            String post = (String) parameters.get("customerPost");
            if (post != null && !post.isEmpty()) {
                println(post);
            }
            String phone = (String) parameters.get("customerPhone");
            if (phone != null && !phone.isEmpty()) {
                println(i18n.i18n("PreparationLinesReport.CustomerPhoneLabel", "Phone:") + " " + phone);
            }
            println();

        }

        // Five empty lines end the printout.
        println();
        println();
        println();
        println();
        println();
    }
}
