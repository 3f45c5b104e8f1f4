/*
 * Prints a condensed inventory report as text on a POS printer, all within the constructor after
 * ZPrint has been set up. The workstation, date interval, inventory name and document type header
 * lines are printed only when their parameter is present. Each data row prints the product name
 * and "quantity x unit value". The footer prints the summed quantity and the totalValue parameter.
 * Product group headings appear only when useProducTypeGroups is true.
 */
package si.quasara.blagajna.inventory.report;

import java.math.BigDecimal;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;

import static si.quasara.blagajna.common.I18n.i18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.blagajna.sale.report.ZPrint;
import static si.quasara.common.util.ObjectUtils.coalesce;

public class CondensedInventoryReportPrint extends ZPrint {

	public CondensedInventoryReportPrint(Map<String, Object> parameters, JRDataSource dataSource,
			PosPrinter printer) {
		super(parameters, dataSource, printer);
		String workstation = (String) parameters.get("workstation");
		if (workstation != null) {
			printer.printCenter(workstation);
			printer.newLine();
		}
		String dateInterval = (String) parameters.get("dateInterval");
		if (dateInterval != null) {
			printer.printlnLeftRight(i18n("DraftCondensedInventoryReport.DateIntervalLabel", "Date interval:"), dateInterval);
		}
		printer.printlnLeftRight(i18n("DraftCondensedInventoryReport.DateLabel", "Date:"), (String) parameters.get("date"));
		String inventoryName = (String) parameters.get("inventoryName");
		if (inventoryName != null) {
			printer.printlnLeftRight(i18n("DraftCondensedInventoryReport.InventoryNameLabel", "Inventory name:"), inventoryName);
		}
		printer.newLine();
		String documentType = (String) parameters.get("documentType");
		if (documentType != null) {
			printer.printlnLeftRight(i18n("DraftCondensedInventoryReport.DocumentType", "Document type:"), documentType);
		}
		String currentProductTypeGroupName = "";
		BigDecimal totalQuantity = BigDecimal.ZERO;
		try {
			// myDataSource is the ZPrint field read row by row here.
			while (myDataSource.next()) {
				// The flag is reread for every row. A missing flag counts as false.
				boolean useProducTypeGroups = coalesce((Boolean) parameters.get("useProducTypeGroups"), false);
				if (useProducTypeGroups) {
					String productTypeGroupName = (String) myDataSource.getFieldValue("productTypeGroupName");
					// A heading is printed only for a non-empty group name that differs from the
					// previous one, so rows must arrive grouped. For example, groups A, A, B, A
					// print heading A twice.
					if (productTypeGroupName != null && productTypeGroupName.length() > 0
							&& ! currentProductTypeGroupName.equals(productTypeGroupName)) {
						currentProductTypeGroupName = productTypeGroupName;
						printer.newLine();
						printer.printCenter(productTypeGroupName);
						printer.newLine();
					}
				}
				BigDecimal quantity = (BigDecimal) myDataSource.getFieldValue("quantity");
				// A null quantity adds zero to the total and prints as "0".
				totalQuantity = totalQuantity.add(quantity == null ? BigDecimal.ZERO : quantity);
				Money unitValue = (Money) myDataSource.getFieldValue("unitValue");
				// productName must be non-null, since toString is called on it.
				printer.printlnLeftRight(myDataSource.getFieldValue("productName").toString(), 
						(quantity == null ? "0" : i18n(quantity)) + " x " + (unitValue == null ? "" : i18n(unitValue)));
			}
		} catch (JRException e) {
			throw new RuntimeException(e);
		}
		printer.printSingleLine();
		// CondensedInventoryReportData stores this value already rounded, or null when there is no
		// total.
		Money totalAmount = (Money) parameters.get("totalValue");
		// For example, rows with quantities 2, 1 and null give a footer of "TOTAL:(3 x)" followed
		// by the total value.
		printer.printlnLeftRight(i18n("DraftCondensedInventoryReport.TotalLabel", "TOTAL:") +
				"(" + i18n(totalQuantity) + " x)", i18n(totalAmount));

		printer.newLine();
		printer.newLine();
	}
	
}
