/*
 * Prints a report of sales grouped by product type group, starting with the shared title and
 * sale-date header. The data source must deliver a group's rows one after another. When the group
 * name changes, the previous group's total is printed and a header for the new group follows. Each
 * row prints its tax name and basis, one line per nested tax total, and its gross total. Gross
 * totals are summed per group name in a map, which supplies the group total lines.
 */
package si.quasara.blagajna.sale.report;

import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.common.util.DraftDataSource;

public class ProductTypeGroupsReportPrint extends ZPrint {

	public ProductTypeGroupsReportPrint(Map<String, Object> parameters, JRDataSource dataSource, PosPrinter printer) {
		super(parameters, dataSource, printer);

		try {
			printHeaderTitleAndSaleDates();
			printer.printSingleLine();
			// A null name means no group has been opened yet, so the first row never prints a
			// group total.
			String lastGroupName = null;
			Map<String, Money> totalsMap = new HashMap<>();
			while ( myDataSource.next() ) {
				String groupName = (String) myDataSource.getFieldValue("productTypeGroupName");
				// The group name comes from every row and is compared directly, so it must not be
				// null.
				if (!groupName.equals(lastGroupName)) {
					if (lastGroupName != null) {
						printPreviousGroupTotal(lastGroupName, totalsMap);
					}
					printer.printSingleLine();
					// The item count in a group's header is taken from the group's first row.
					printer.println(groupName + " (" + myDataSource.getFieldValue("amount") + " " + parameters.get("itemLabel") + ")");
					printer.printSingleLine();
					lastGroupName = groupName;
				}
				printer.printColumns(
						new int[] {3, 3},
						new char[] {'L', 'R', 'R'},
						(String) myDataSource.getFieldValue("taxName"),
						I18n.i18n("DraftProductTypeGroupsReport.Basis", "Basis"),
						I18n.i18n((Money) myDataSource.getFieldValue("taxBase"))
				);
				// Each row carries its own nested data source of tax totals, which is printed in
				// the last two columns.
				DraftDataSource taxTotalsDataSource = new DraftDataSource((JRDataSource) myDataSource.getFieldValue("taxTotalsDataSource"));
				while (taxTotalsDataSource.next()) {
					printer.printColumns(
							new int[] {3, 3},
							new char[] {'L', 'R', 'R'},
							"",
							taxTotalsDataSource.getFieldValue("taxTypeName").toString(),
							taxTotalsDataSource.getFieldValue("taxTotal").toString()
					);
				}
				Money grossTotal = (Money) myDataSource.getFieldValue("grossTotal");
				printer.printColumns(
						new int[] {3, 3},
						new char[] {'L', 'R', 'R'},
						"",
						I18n.i18n("DraftProductTypeGroupsReport.Total", "Total:"),
						I18n.i18n(grossTotal)
				);
				// The map is never reset. If a group name appears again after another group, its
				// running total continues from the earlier rows.
				totalsMap.put(groupName, grossTotal.add(totalsMap.get(groupName)));
				printer.printSingleLine();
			}
			// The loop prints a group's total only when the next group starts, so the last group's
			// total is printed here. It is skipped when there were no rows.
			if (lastGroupName != null) {
				printPreviousGroupTotal(lastGroupName, totalsMap);
			}
			printer.newLine();
		} catch (JRException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Prints the accumulated total for the named group as a label and amount in two columns.
	 */
	private void printPreviousGroupTotal(String lastGroupName, Map<String, Money> totalsMap) {
		printer.printColumns(
				new int[] {2},
				new char[] {'L', 'R'},
				I18n.i18n("DraftProductTypeGroupsReport.TotalGroup", "Total group:"),
				I18n.i18n(totalsMap.get(lastGroupName))
		);
	}
	
}
