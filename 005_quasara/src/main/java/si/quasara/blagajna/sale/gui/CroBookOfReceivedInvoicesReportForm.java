/*
 * Report form that hides the separate-pages checkbox and the bottom panel. It builds the
 * received-invoices book from the entered interval and the selected organization units.
 */
package si.quasara.blagajna.sale.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.report.ReportData;

public class CroBookOfReceivedInvoicesReportForm extends DateIntervalAndOrgUnitReportForm {

	public CroBookOfReceivedInvoicesReportForm() {
		putClientProperty("title", I18n.i18n("BookOfReceivedInvoicesReportForm.Title", "Book of invoices"));
		setSeparatePagesCheckBoxVisible(false);
		setBottomPanelVisible(false);
	}

	@Override
	protected ReportData getReportData() {
		// Reads the interval and units each time report data is requested, so the report reflects
		// the form's current input.
		return new CroBookOfReceivedInvoicesReport(dateIntervalAndOrgUnitField.getDateInterval(),
				getSelectedOrganizationUnits());
	}
}
