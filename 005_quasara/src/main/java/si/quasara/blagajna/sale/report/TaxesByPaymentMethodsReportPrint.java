/*
 * Prints tax bases and VAT amounts grouped by payment method, after the shared title and sale-date
 * header. Rows must arrive grouped by paymentMethodName. Each new method prints a separator, the
 * method name, its total revenue and a column header. Every row then prints its rate, tax base and
 * VAT amount.
 */
package si.quasara.blagajna.sale.report;

import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;

public class TaxesByPaymentMethodsReportPrint extends ZPrint {

	public TaxesByPaymentMethodsReportPrint(Map<String, Object> parameters, JRDataSource dataSource, PosPrinter printer) {
		super(parameters, dataSource, printer);

		try {
			printHeaderTitleAndSaleDates();
			printer.printSingleLine();
			// Starting from an empty name makes the first row open a section, as long as its
			// method name is not empty.
			String currentMethodName = "";
			while ( myDataSource.next() ) {
				if (! currentMethodName.equals(myDataSource.getFieldValue("paymentMethodName"))) {
					printer.printSingleLine();
					currentMethodName = (String) myDataSource.getFieldValue("paymentMethodName");
					printer.println(currentMethodName);
					// Total revenue is read from the first row of each method's section.
					printer.println(
							I18n.i18n("DraftZPrint.TotalRevenue",
									"Total revenue:")						
									+ " "
									+ I18n.i18n((Money) myDataSource.getFieldValue("total"))
							);

					// table header
					printer.printColumns(
							new int[] {4, 2},
							new char[] {'L', 'C', 'R'},
							I18n.i18n("TaxesByPaymentMethodsReport.staticText-1", "Stopnja DDV"),
							I18n.i18n("TaxesByPaymentMethodsReport.staticText-3", "Osnova DDV"),
							I18n.i18n("TaxesByPaymentMethodsReport.staticText-2", "DDV")
							);

					printer.printSingleLine();
				}

				// Table Row
				printer.printColumns(
						new int[] {4, 2},
						new char[] {'L', 'C', 'R'},
						myDataSource.getFieldValue("taxPercentage").toString(),
						I18n.i18n((Money) myDataSource.getFieldValue("taxBase")),
						I18n.i18n((Money) myDataSource.getFieldValue("taxAmount"))
				);
			}
		} catch (JRException e) {
			throw new RuntimeException(e);
		}
	}
}
