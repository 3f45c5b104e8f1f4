/*
 * Prints a condensed inventory report on a POS printer, and all of the printing happens inside the
 * constructor, so creating the object is what prints. It first prints a header built from optional
 * string parameters. It then prints one line per data-source row, with the product name on the
 * left and "quantity x unit value" on the right, and finishes with a total line. When grouping is
 * switched on, a centred product type group heading is printed each time the group name changes
 * between rows. Quantities are added up as they are printed, but the total amount is read from the
 * parameters.
 */
package si.quasara.blagajna.inventory.report;

import java.math.BigDecimal;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.blagajna.sale.report.ZPrint;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

public class CondensedInventoryReportPrint extends ZPrint {

    public CondensedInventoryReportPrint(Map<String, Object> parameters, JRDataSource dataSource, PosPrinter printer) {
        super(parameters, dataSource, printer);

        // Each optional header value is printed only when it is present, so a missing parameter
        // leaves its line out instead of printing null.
        String workstation = (String) parameters.get("workstation");
        if (workstation != null) {
            printer.printCenter(workstation);
            printer.newLine();
        }


        String dateInterval = (String) parameters.get("dateInterval");
        if (dateInterval != null) {
            printer.printlnLeftRight(I18n.i18n("DraftCondensedInventoryReport.DateIntervalLabel", "Date interval:"), dateInterval);
        }

        // Unlike the surrounding header lines, the date line is printed unconditionally, whatever
        // the "date" parameter holds.
        printer.printlnLeftRight(I18n.i18n("DraftCondensedInventoryReport.DateLabel", "Date:"), (String) parameters.get("date"));
        String inventoryName = (String) parameters.get("inventoryName");
        if (inventoryName != null) {
            printer.printlnLeftRight(I18n.i18n("DraftCondensedInventoryReport.InventoryNameLabel", "Inventory name:"), inventoryName);
        }
        printer.newLine();


        String reportName = (String) parameters.get("reportName");
        if (reportName != null) {
            printer.printCenter(reportName);
            printer.newLine();
            printer.newLine();
        }

        String documentType = (String) parameters.get("documentType");
        // This check treats an empty string as missing too, so an empty document type also
        // suppresses the line, while the other headers skip only null.
        if (!StringUtils.isEmptyOrNull(documentType)) {
            printer.printlnLeftRight(I18n.i18n("SalesStatisticsForm.IncludedDocumentTypesLabel", "Included documents:"), documentType);
        }

        String includedProducts = (String) parameters.get("includedProducts");
        if (includedProducts != null) {
            printer.println(includedProducts);
        }

        printer.printSingleLine();

        // Starting from an empty string means the first non-empty group name always differs and
        // gets a heading; rows with a null or empty group never print one and keep the previous
        // group.
        String currentProductTypeGroupName = "";
        BigDecimal totalQuantity = BigDecimal.ZERO;
        try {
            while (myDataSource.next()) {
                // A missing flag coalesces to false, which turns grouping off; the flag is read
                // again for every row, although its value cannot change during the loop.
                final boolean useProducTypeGroups = ObjectUtils.coalesce(
                        (Boolean) parameters.get("useProducTypeGroups"), false);
                if (useProducTypeGroups) {
                    String productTypeGroupName = (String) myDataSource.getFieldValue("productTypeGroupName");
                    if (productTypeGroupName != null && productTypeGroupName.length() > 0 && !currentProductTypeGroupName.equals(productTypeGroupName)) {
                        currentProductTypeGroupName = productTypeGroupName;
                        printer.newLine();
                        printer.printCenter(productTypeGroupName);
                        printer.newLine();
                    }
                }                
                BigDecimal quantity = (BigDecimal) myDataSource.getFieldValue("quantity");
                // A null quantity counts as zero, both in the total and as "0" on the printed
                // line; for example, rows with 2, null and 3 give a total of 5.
                totalQuantity = totalQuantity.add(quantity == null ? BigDecimal.ZERO : quantity);
                Money unitValue = (Money) myDataSource.getFieldValue("unitValue");
                printer.printlnLeftRight(myDataSource.getFieldValue("productName").toString(),
                        (quantity == null ? "0" : I18n.i18n(quantity))
                        + " x " + (unitValue == null ? "" : I18n.i18n(unitValue)));
            }
        } catch (JRException e) {
            // The checked JRException from reading a row is rethrown unchecked, which stops
            // printing partway through the output.
            throw new RuntimeException(e);
        }

        printer.printSingleLine();
        // The amount on the total line comes from the "totalValue" parameter and is not summed
        // from the printed unit values, so the caller must supply it consistently.
        Money totalAmount = (Money) parameters.get("totalValue");

        printer.printlnLeftRight(
                I18n.i18n("DraftCondensedInventoryReport.TotalLabel", "TOTAL:")
                + "(" + I18n.i18n(totalQuantity) + " x)",
                I18n.i18n(totalAmount));

        printer.newLine();
        printer.newLine();
    }
}
