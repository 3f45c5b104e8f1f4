/*
 * Report form for the tips report that opens with today's full day as the interval and, when
 * asked, builds a TipsReport from the units and interval chosen in the shared date-and-unit field.
 */
package si.quasara.blagajna.sale.gui;

import java.util.Date;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.report.ReportData;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.DateUtils;

public class TipsReportForm extends DateIntervalAndOrgUnitReportForm {

	public TipsReportForm() {
		putClientProperty("title", I18n.i18n("TipsReportForm.Title", "Tips report"));
		Date today = DateUtils.today();
		dateIntervalAndOrgUnitField.setDateInterval(
				new DateTimeInterval(today, DateUtils.getEndOfTheDay(today)));
		setBottomPanelVisible(false);
	}

	@Override
	protected ReportData getReportData() {
		return new TipsReport(dateIntervalAndOrgUnitField.getSelectedOrganizationUnits(),
				dateIntervalAndOrgUnitField.getDateInterval());
	}
}
