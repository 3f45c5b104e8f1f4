/*
 * Prints a plain-text summary of the current-user POS statistics report on a POS printer using
 * DraftPrint's line helpers, and all printing happens in the constructor. It prints a header with
 * the organisation unit name and title, then the user name or a fixed text when nobody is logged
 * in, the report time and the optional date interval. After that come one left/right line per
 * data-source row, a separator and the total. It reads the parameter and field names that
 * PosStatisticForCurrentUserReportData supplies.
 */
package si.quasara.blagajna.statistics;

import java.util.Date;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DraftDataSource;

public class DraftCurrentUserReport extends DraftPrint {

	public DraftCurrentUserReport(String posPrinter, AbstractReportData reportData) {
		super(posPrinter);

		Map<String, Object> parametersMap = reportData.getParameters();

		println(Party.currentOrganizationUnit().getName());
		println();
		println(I18n.i18n("PosStatisticForCurrentUserReport.titleLabel", "Pos statistic for current user:"));
		println();
		
		User user = User.currentUser();
		printlnLeftRight(I18n.i18n("PosStatisticForCurrentUserReport.currentUser", "User:"), user.isNull()?"Ni prijavljen":user.getPublicName());
		printlnLeftRight(I18n.i18n("PosStatisticForCurrentUserReport.reportDate", "Report date:"), I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
		String dateInterval = (String )parametersMap.get("dateInterval");
		// The interval line is left out entirely when the parameter is absent or null.
		if( dateInterval != null ) printlnLeftRight(I18n.i18n("PosStatisticForCurrentUserReport.dateIntervalLabel", "Date interval:"), dateInterval);
		
		DraftDataSource dataSource = new DraftDataSource(reportData.getDataSource());
		try {
			// A JRException while moving through the rows is rethrown unchecked. Each row needs a
			// non-null paymentType because toString is called on it, while a null amount prints as
			// an empty right column.
			while(dataSource.next()) {
				Money moneyAmount = (Money )dataSource.getFieldValue("moneyAmount");
				printlnLeftRight(dataSource.getFieldValue("paymentType").toString(), moneyAmount == null ? "" : I18n.i18n(moneyAmount));
			}
		} catch (JRException e) {
			throw new RuntimeException(e);
		}

		printSingleLine();
		
		Money totalValue = (Money )parametersMap.get("totalValue");
		// The total is printed with toString, unlike the row amounts, which go through I18n
		// formatting.
		printlnLeftRight(I18n.i18n("PosStatisticForCurrentUserReport.totalLabel", "SUM:"), totalValue == null ? "" : totalValue.toString());
		println();
		println();		
	}

}
