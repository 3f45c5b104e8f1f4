/*
 * Builds the input form for the sale-by-purchase-price report. It adds two check boxes, in a
 * vertical bottom panel, to the inherited date-interval and organization-unit fields. When report
 * data is requested, it turns the form's current choices into a SaleByPurchasePriceReport.
 */
package si.quasara.blagajna.sale.gui;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.report.ReportData;
import si.quasara.common.gui.mgwidget.MgCheckBox;

public class SaleByPurchasePriceReportForm extends DateIntervalAndOrgUnitReportForm {

	private MgCheckBox showProductTypesCheckBox = new MgCheckBox(I18n.widgetI18n("SaleByPurchasePriceReportForm.ShowProductTypesCheckBox", "Show product types"));
	private MgCheckBox specifyByProductTypeGroupsCheckBox = new MgCheckBox(I18n.widgetI18n("SaleByPurchasePriceReportForm.SpecifyByProductTypeGroupsCheckBox", "Specify by product type groups"));
	
	public SaleByPurchasePriceReportForm() {
		putClientProperty("title", I18n.i18n("SaleByPurchasePriceReportForm.Title", "Sale by purchase price report"));
		// Product types are shown by default, while the product-type-group option starts
		// unchecked.
		showProductTypesCheckBox.setSelectedDefault(true);
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(showProductTypesCheckBox);
		panel.add(specifyByProductTypeGroupsCheckBox);
		setBottomPanel(panel);
	}
	@Override
	protected ReportData getReportData() {
		// Arguments follow the report constructor's order: interval, units, the
		// by-organization-unit radio choice (which becomes showOrgUnits), then the new-page flag,
		// product types and product type groups.
		return new SaleByPurchasePriceReport(dateIntervalAndOrgUnitField.getDateInterval(), getSelectedOrganizationUnits(), 
				dateIntervalAndOrgUnitField.isByOrganizationUnitRadioButtonSelected(), startGroupOnNewPageCheckBox.isSelected(),
				showProductTypesCheckBox.isSelected(), specifyByProductTypeGroupsCheckBox.isSelected());
	}
}
