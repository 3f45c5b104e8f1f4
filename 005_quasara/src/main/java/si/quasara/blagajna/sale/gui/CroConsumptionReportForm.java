/*
 * Form for the Croatian consumption-tax report. Its title depends on whether the default party has
 * sub-units, its interval starts as the last month, and when every unit is selected it passes null
 * so the report drops the unit filter.
 */
package si.quasara.blagajna.sale.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.report.ReportData;
import si.quasara.blagajna.party.PartyUtils;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.data.DateTimeInterval;

public class CroConsumptionReportForm extends DateIntervalAndOrgUnitReportForm {

	public CroConsumptionReportForm() {
		// The title key differs only by whether the default party has at least one sub-unit.
		String title = PartyUtils.findSubUnits(Party.defaultParty()).size() > 0 ? I18n.i18n("VatReportForm.Title",
				"VAT report form") : I18n.i18n("VatReportForm.TitleSingleOrgUnit", "VAT report form");
		putClientProperty("title", title);
		setBottomPanelVisible(false);
		// With this set, selecting every unit yields a null list, which makes CroConsumptionReport
		// omit its "p IN (:orgUnits)" condition.
		setNullWhenAllOrgUnitsSelected(true);
		setSeparatePagesCheckBoxVisible(false);
		dateIntervalAndOrgUnitField.setDateInterval(DateTimeInterval.createLastMonthlDateInterval());
	}

	@Override
	protected ReportData getReportData() {
		return new CroConsumptionReport(getSelectedOrganizationUnits(), dateIntervalAndOrgUnitField.getDateInterval());
	}
}
