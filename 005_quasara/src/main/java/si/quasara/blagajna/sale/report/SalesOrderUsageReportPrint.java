/*
 * Prints a per-user breakdown of order amounts by VAT rate, followed by report-wide totals by tax
 * type. Rows must arrive grouped by userName. A change of user closes the previous user's section
 * with a subtotal line and opens a new section with the user's name and column headings. Each row
 * adds its amountWithTax to the current user's subtotal. After the last row, a nested parameters
 * map supplies the grand total, and a nested data source supplies three lines per tax type.
 */
package si.quasara.blagajna.sale.report;

import java.math.BigDecimal;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.common.util.DraftDataSource;

public class SalesOrderUsageReportPrint extends ZPrint {

	public SalesOrderUsageReportPrint(Map<String, Object> parameters, JRDataSource dataSource, PosPrinter printer) {
		super(parameters, dataSource, printer);

		String title = (String) parameters.get("title");
		// For example, a title of "Usage" gives the label "Usage:" for the grand total line.
		String totalsString = title + ":";

		try {
			printer.printMultilineCenter(title);
			printer.newLine();
			
			// An empty last name means the first row opens a section, as long as its user name is
			// not empty. A null subtotal marks that no section is open yet.
			String lastUser = "";
			Money sumByUser = null;
			while ( myDataSource.next() ) {
				String currentUser = (String) myDataSource.getFieldValue("userName");
				if (! lastUser.equals(currentUser)) {
					if (sumByUser != null) {
						printSumLine(sumByUser);
					}
					printer.println(currentUser);
					printer.printSingleLine();
					printer.printColumns(
							new int[] {4, 4, 4},
							new char[] {'L', 'L', 'L', 'R'},
							I18n.i18n("DraftRepresentationReport.VatLabel", "VAT"),
							I18n.i18n("DraftRepresentationReport.BaseLabel", "Base"),
							I18n.i18n("DraftRepresentationReport.TaxLabel", "Tax"),
							I18n.i18n("DraftRepresentationReport.TotalLabel", "Total")
					);
					lastUser = currentUser;
					// The subtotal restarts at zero for each user.
					sumByUser = new Money(BigDecimal.ZERO);
				}

				BigDecimal taxPercentage = (BigDecimal) myDataSource.getFieldValue("taxPercentage");
				Money taxAmount = (Money) myDataSource.getFieldValue("taxAmount");
				Money amountWithTax = (Money) myDataSource.getFieldValue("amountWithTax");
				Money base = (Money) myDataSource.getFieldValue("base");

				sumByUser = sumByUser.add(amountWithTax);

				printer.printColumns(
						new int[] {4, 4, 4},
						new char[] {'L', 'L', 'L', 'R'},
						I18n.i18n(taxPercentage) + "%",
						I18n.i18n(base),
						I18n.i18n(taxAmount),
						I18n.i18n(amountWithTax)
				);
			}
			// When there were no rows, only the title and a blank line are printed.
			if (sumByUser != null) {
				printSumLine(sumByUser);
				// The nested data source and parameters are read from myDataSource after its last
				// next() call.
				DraftDataSource taxesDataSource = new DraftDataSource((JRDataSource) myDataSource.getFieldValue("RepresentationTaxesDataSource"));
				@SuppressWarnings("unchecked")
				Map<String, Object> taxesParameters = (Map<String, Object>) myDataSource.getFieldValue("RepresentationTaxesParameters");
				// The grand total is taken already formatted from the parameter reportTotalAmount
				// and is printed as it is.
				printer.printlnLeftRight(totalsString, (String) taxesParameters.get("reportTotalAmount"));
				printer.printSingleLine();

				// Each tax type gets a block of three lines (base, tax, total) and then a blank
				// line. Its values are preformatted strings, so they are not passed through I18n.
				while ( taxesDataSource.next() ) {
					String taxPercentage = (String) taxesDataSource.getFieldValue("taxTypeName");
					String netAmount = (String) taxesDataSource.getFieldValue("netAmount");
					String taxAmount = (String) taxesDataSource.getFieldValue("taxAmount");
					String grossAmount = (String) taxesDataSource.getFieldValue("grossAmount");

					printer.printColumns(
							new int[] {4, 4},
							new char[] {'L', 'L', 'L'},
							taxPercentage,
							I18n.i18n("DraftRepresentationReport.TotalBaseLabel", "Base"),
							netAmount
					);
					printer.printColumns(
							new int[] {4, 4},
							new char[] {'L', 'L', 'L'},
							"",
							I18n.i18n("DraftRepresentationReport.TaxLabelLabel", "Tax"),
							taxAmount
					);
					printer.printColumns(
							new int[] {4, 4},
							new char[] {'L', 'L', 'L'},
							"",
							I18n.i18n("DraftRepresentationReport.TotalLabel", "Total"),
							grossAmount
					);
					printer.newLine();
				}
			}
		} catch (JRException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Prints the subtotal in the fourth column under a Total label, leaving the first two columns
	 * empty, then a blank line that separates users.
	 */
	private void printSumLine(Money sum) {
		printer.printColumns(
				new int[] {4, 4, 4},
				new char[] {'L', 'L', 'L', 'R'},
				"",
				"",
				I18n.i18n("DraftRepresentationReport.UserTotalLabel", "Total:"),
				I18n.i18n(sum)
		);
		printer.newLine();
	}

}
