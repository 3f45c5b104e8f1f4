/*
 * Prints a plain-text version of the current-user statistics on a POS printer, taking its content
 * from the report data. It reads the "dateInterval" and "totalValue" parameters and walks the data
 * source's "paymentType" and "moneyAmount" fields. The output is a title, an optional date line,
 * one left/right line per payment type, a separator and the total.
 */
package si.quasara.blagajna.statistics;

import static si.quasara.blagajna.common.I18n.i18n;

import java.util.Map;

import net.sf.jasperreports.engine.JRException;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.common.util.DraftDataSource;

public class DraftCurrentUserReport  extends DraftPrint
{
	public DraftCurrentUserReport(String posPrinter, AbstractReportData reportData)
	{
		super(posPrinter);

		Map<String, Object> parametersMap = reportData.getParameters();

		println();
		println(i18n("PosStatisticForCurrentUserReport.titleLabel", "Pos statistic for current user:"));
		println();
		String dateInterval = (String) parametersMap.get("dateInterval");
		// The date line is left out when the parameter is missing.
		if (dateInterval != null) {
			printlnLeftRight(i18n("PosStatisticForCurrentUserReport.dateIntervalLabel", "Date interval:"), dateInterval);
		}

		DraftDataSource dataSource = new DraftDataSource(reportData.getDataSource());
		try {
			while (dataSource.next()) {
				Money moneyAmount = (Money) dataSource.getFieldValue("moneyAmount");
				printlnLeftRight(dataSource.getFieldValue("paymentType").toString(), moneyAmount == null ? "" : i18n(moneyAmount));
			}
		}
		catch (JRException e) {
			// JRException is a checked exception, so the constructor rethrows it unchecked.
			throw new RuntimeException(e);
		}

		printSingleLine();

		Money totalValue = (Money) parametersMap.get("totalValue");
		printlnLeftRight(i18n("PosStatisticForCurrentUserReport.totalLabel", "SUM:"), totalValue == null ? "" : totalValue.toString());

		println();
		println();
	}
}
