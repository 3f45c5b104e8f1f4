/*
 * Prints the condensed product inventory report as plain draft text on a POS printer, all within
 * the constructor. The header values come from the report data's parameter map, read by the same
 * keys the data class fills. The daily rows come from its data source, read through
 * DraftDataSource by field name.
 */
package si.quasara.blagajna.inventory.report;

import java.util.Map;

import net.sf.jasperreports.engine.JRException;

import static si.quasara.blagajna.common.I18n.i18n;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.common.util.DraftDataSource;

public class DraftCondensedProductInventoryReport extends DraftPrint {

	public DraftCondensedProductInventoryReport(String posPrinter, CondensedProductInventoryReportData data) {
		super(posPrinter);
		Map<String, Object> parameters = data.getParameters();
		println();
		printlnLeftRight(i18n("DraftCondensedProductInventoryReport.DateLabel", "Date:"), (String) parameters.get("date"));
		printlnLeftRight(i18n("DraftCondensedProductInventoryReport.ProductLabel", "Product:"), (String) parameters.get("productName"));
		printlnLeftRight(i18n("DraftCondensedProductInventoryReport.InventoryNameLabel", "Inventory name:"), (String) parameters.get("inventoryName"));
		printlnLeftRight(i18n("DraftCondensedProductInventoryReport.CurrentQuantityLabel", "Current quantity:"), (String) parameters.get("currentQuantity"));
		println();
		DraftDataSource dataSource = new DraftDataSource(data.getDataSource());

		try {
			// The heading is printed only when at least one row exists. A do/while is used because
			// this first next() has already moved onto the first row.
			if (dataSource.next()) {
				println(i18n("CondensedProductInventoryReport.ChangesLabel", "Inventory changes:"));
				do {
					printlnLeftRight(dataSource.getFieldValue("date").toString(), dataSource.getFieldValue("quantity").toString());
				} while (dataSource.next());
			}
		} catch (JRException e) {
			// The JRException is rethrown unchecked because the constructor declares no checked
			// exceptions.
			throw new RuntimeException(e);
		}
		println();
		println();
	}
	
}
