/*
 * Builds the form for the sale-by-sales-code report and passes its date interval and selected
 * units to SaleBySalesCodeReport.
 */
package si.quasara.blagajna.sale.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.report.ReportData;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.common.UserException;

public class SaleBySalesCodeReportForm extends DateIntervalAndOrgUnitReportForm {

	public SaleBySalesCodeReportForm() {
		putClientProperty("title", I18n.i18n("SaleBySalesCodeReportForm.Title", "Sale by sales codes report"));
		// Construction fails with a UserException when sales codes are not visible in the unit
		// settings, so the form is never created in that case.
		if(!OrganizationUnitSettings.getInstance().isSalesCodeVisible()) {
			throw new UserException(I18n.i18n(
					"MenuBar.Statistics.SaleBySalesCodeReportUserException", 
					"You must use sales codes finction to see this report."));
		}
		setOrganizationUnitsEnabledAndVisible(true);
		// Hidden because SaleBySalesCodeReport takes no new-page flag.
		setSeparatePagesCheckBoxVisible(false);
	}
	
	@Override
	protected ReportData getReportData() {
		return new SaleBySalesCodeReport(getDateInterval(), getSelectedOrganizationUnits());
	}
}
