/*
 * Adds report options below the organization unit and date interval choosers of its superclass,
 * and turns them into a VAT report request. The constructor builds the options panel and hands it
 * to the superclass with setBottomPanel. getReportData combines the units and interval chosen in
 * the superclass with the current state of the option buttons. Two button groups keep sales versus
 * purchasing, and VAT date versus issue date, as exclusive choices.
 */
package si.quasara.blagajna.sale.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.report.ReportData;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgRadioButton;

/**
 * VAT report of sales or purchasing by organization units, dated by VAT date or by issue date.
 */
public class VatReportByOrgUnitsForm extends DateIntervalAndOrgUnitReportForm {
	private JPanel bottomPanel;
	private MgRadioButton salesRadioButton;
	private MgRadioButton purchasingRadioButton;
	private MgRadioButton byVatDateRadioButton;
	private MgRadioButton byIssuedDateRadioButton;
	private MgCheckBox showDocumentDetailsCheckBox;

	public VatReportByOrgUnitsForm() {
		super();
		$$$setupUI$$$();
		putClientProperty("title", I18n.i18n("VatReportByOrgUnitsForm.Title", "VAT report"));
		// Must follow $$$setupUI$$$, which creates bottomPanel. Before that call the field is
		// null.
		setBottomPanel(bottomPanel);
	}

	@Override
	protected ReportData getReportData() {
		// The first argument is true for sales and false for purchasing. The date type is VAT date
		// whenever the issued-date button is not selected, which matches the group's default.
		return new VatReportByOrgUnits(salesRadioButton.isSelected(), getSelectedOrganizationUnits(), getDateInterval(),
				byIssuedDateRadioButton.isSelected() ? ReportDateType.ISSUED_DATE : ReportDateType.VAT_DATE,
				showDocumentDetailsCheckBox.isSelected());
	}

	/**
	 * @noinspection ALL
	 */
	private void $$$setupUI$$$() {
		bottomPanel = new JPanel();
		// Three rows and two columns with no margin: the sales/purchasing pair, the date type
		// pair, and the details check box spanning both columns.
		bottomPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
		salesRadioButton = new MgRadioButton();
		// Sales and VAT date start selected, so each group has a valid choice before the user
		// touches it.
		salesRadioButton.setSelected(true);
		salesRadioButton.setText("Sales tax report");
		salesRadioButton.setZz_i18n("VatReportByOrgUnitsForm.SalesLabel");
		bottomPanel.add(salesRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		purchasingRadioButton = new MgRadioButton();
		purchasingRadioButton.setText("Purchasing tax report");
		purchasingRadioButton.setZz_i18n("VatReportByOrgUnitsForm.PurchasingLabel");
		bottomPanel.add(purchasingRadioButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		byVatDateRadioButton = new MgRadioButton();
		byVatDateRadioButton.setSelected(true);
		byVatDateRadioButton.setText("by VAT date");
		byVatDateRadioButton.setZz_i18n("VatReportByOrgUnitsForm.ByVATDateLabel");
		bottomPanel.add(byVatDateRadioButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		byIssuedDateRadioButton = new MgRadioButton();
		byIssuedDateRadioButton.setText("by issued date");
		byIssuedDateRadioButton.setZz_i18n("VatReportByOrgUnitsForm.ByIssedDateLabel");
		bottomPanel.add(byIssuedDateRadioButton, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		showDocumentDetailsCheckBox = new MgCheckBox();
		showDocumentDetailsCheckBox.setText("Show document details");
		showDocumentDetailsCheckBox.setZz_i18n("VatReportByOrgUnitsForm.ShowDocumentDetails");
		bottomPanel.add(showDocumentDetailsCheckBox, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		// Without the groups, both buttons of a pair could be selected at once. getReportData
		// reads only salesRadioButton and byIssuedDateRadioButton, so the other button's state
		// would not count.
		ButtonGroup reportTypeGroup = new ButtonGroup();
		reportTypeGroup.add(salesRadioButton);
		reportTypeGroup.add(purchasingRadioButton);
		ButtonGroup dateTypeGroup = new ButtonGroup();
		dateTypeGroup.add(byVatDateRadioButton);
		dateTypeGroup.add(byIssuedDateRadioButton);
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
		return bottomPanel;
	}
}
