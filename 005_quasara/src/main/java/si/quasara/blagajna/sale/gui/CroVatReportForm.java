/*
 * Sets up the date-interval and unit form for the Croatian VAT report and builds a CroVatReport
 * from the chosen units and interval. With setNullWhenAllOrgUnitsSelected enabled, a null unit
 * list makes CroVatReport drop the unit filter from both queries.
 */
package si.quasara.blagajna.sale.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.report.ReportData;
import si.quasara.blagajna.party.PartyUtils;
import si.quasara.blagajna.party.data.common.Party;

public class CroVatReportForm extends DateIntervalAndOrgUnitReportForm {

	public CroVatReportForm() {
		String title = PartyUtils.findSubUnits(Party.defaultParty()).size() > 0 ? I18n.i18n("VatReportForm.Title", "VAT report form") : I18n.i18n("VatReportForm.TitleSingleOrgUnit", "VAT report form");
		putClientProperty("title", title);
		setBottomPanelVisible(false);
		setNullWhenAllOrgUnitsSelected(true);
		setSeparatePagesCheckBoxVisible(false);
	}

	@Override
	protected ReportData getReportData() {
		return new CroVatReport(getSelectedOrganizationUnits(), dateIntervalAndOrgUnitField.getDateInterval());
	}
}
