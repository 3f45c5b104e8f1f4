/*
 * Prints a prepaid card's balance and history as a draft text receipt on a point-of-sale printer.
 * All output is produced in the constructor: a centred title, label–value lines from the report
 * parameters, then a header and one line per history row read from the report data source.
 * Parameter and field names must match what the report data supplies.
 */
package si.quasara.blagajna.card.plugin.prepaidcard;

import java.util.Map;
import java.util.Objects;

import net.sf.jasperreports.engine.JRException;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.common.util.DraftDataSource;

public class DraftPrepaidCardReport extends DraftPrint {

	public DraftPrepaidCardReport(String posPrinter,
			AbstractReportData reportData) {
		super(posPrinter);

		// Every parameter and field read below, except maxDailyUsages, is cast to String. The report
		// data must supply strings for them, or construction fails with ClassCastException.
		Map<String, Object> map = reportData.getParameters();

		this.printlnCenter(I18n.i18n("DraftPrepaidCardReport.CardBalanceAndHistoryTitle", "Card balance and history"));
		this.println();
		this.printlnLeftRight(I18n.i18n("DraftPrepaidCardReport.CardNumberLabel", "Card id:"), (String) map.get("cardNumber"));
		this.printlnLeftRight(I18n.i18n("DraftPrepaidCardReport.BalanceLabel", "Balance:"), (String) map.get("balance"));
		this.printlnLeftRight(I18n.i18n("DraftPrepaidCardReport.NameLabel", "Name:"), (String) map.get("name"));
		this.printlnLeftRight(I18n.i18n("DraftPrepaidCardReport.ValidToLabel", "Card valid to:"), (String) map.get("validTo"));
		// Objects.toString with a null default: a missing value passes null, while a number such
		// as 3 becomes "3", so this parameter need not be a String.
		this.printlnLeftRight(I18n.i18n("DraftPrepaidCardReport.MaxDailyUsagesLabel", "Max daily usages:"), Objects.toString(map.get("maxDailyUsages"), null));
		this.println();

		DraftDataSource dataSource = new DraftDataSource(reportData.getDataSource());

		// The header lines up the amount column with 'L' while history rows below use 'R' for it.
		this.println(new int[] { 2, 4 }, new char[] { 'L', 'L', 'R' },
				I18n.i18n("DraftPrepaidCardReport.DateLabel", "Date"),
				I18n.i18n("DraftPrepaidCardReport.AmountLabel", "Amount"),
				I18n.i18n("DraftPrepaidCardReport.DocumentNumberLabel", "Document No."));
		this.printSingleLine();

		// JRException is wrapped unchecked, so callers of the constructor see a RuntimeException
		// instead of a checked exception.
		try {
			// An empty data source still prints the header and both separator lines.
			while (dataSource.next()) {
				String date = (String) dataSource.getFieldValue("date");
				String amount = (String) dataSource.getFieldValue("amount");
				String documentDescription = (String) dataSource.getFieldValue("documentDescription");

				this.println(new int[] { 2, 4 }, new char[] { 'L', 'R', 'R' },
						date, amount, documentDescription);
			}
		} catch (JRException e) {
			throw new RuntimeException(e);
		}

		this.printSingleLine();
		this.println();
		this.println();
	}

}
