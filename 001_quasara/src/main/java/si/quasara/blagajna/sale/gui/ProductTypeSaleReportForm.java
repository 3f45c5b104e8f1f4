/*
 * Builds a bottom panel of options below the inherited date interval and org unit controls and
 * turns them into a ProductTypeSaleReport. The constructor fills the two combo boxes with the
 * order and interval enums and sets up the multi-select source field with the shared INVOICES
 * constant and renderer. It then hands the panel to setBottomPanel. validateForm adds a non-empty
 * source check to the inherited checks. getReportData passes each check box's selection straight
 * to the report, without the visibility test the preview filter uses. dateIntervalAndOrgUnitField
 * and startGroupOnNewPageCheckBox come from the superclass.
 */
package si.quasara.blagajna.sale.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSelectField;
import si.quasara.blagajna.common.gui.TextRenderer;
import si.quasara.blagajna.common.report.ReportData;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.renderer.MgListCellRenderer;

/**
 * Report of sold quantities and values by product types, with the columns and groupings chosen
 * here.
 */
public class ProductTypeSaleReportForm extends DateIntervalAndOrgUnitReportForm {
	/**
	 * Root of this form's own components: filled in $$$setupUI$$$, given to setBottomPanel and
	 * returned by $$$getRootComponent$$$.
	 */
	private JPanel bottomPanel;
	/**
	 * Each check box below feeds its isSelected value to one positional argument of the report in
	 * getReportData; this form never hides or disables any of them.
	 */
	private MgCheckBox showCodeCheckBox;
	private MgCheckBox showBarcodeCheckBox;
	private MgCheckBox showVATCheckBox;
	private MgCheckBox showDeltaPriceCheckBox;
	private MgCheckBox hidePricesCheckBox;
	private MgCheckBox showWorkstationsCheckBox;
	private MgCheckBox showWorkstationGroupsCheckBox;
	private MgCheckBox showProductTypeGroupsCheckBox;
	private MgCheckBox showPriceMarginAccordingToSalesPriceCheckBox;
	private MgCheckBox showSalesAgentsCheckBox;
	private MgCheckBox showOrderInitiatorsCheckBox;
	private MgCheckBox showServiceAgentCheckBox;
	private MgCheckBox showProductOwnerCheckBox;
	private MgCheckBox showOnlySaleForProductOwnerCheckBox;
	private MgCheckBox separateOwnersOnPagesCheckBox;
	/**
	 * Holds ProductTypeSaleReportOrder values; getReportData casts the selected item to that type.
	 */
	private MgComboBox orderByComboBox;
	/**
	 * Holds ProductTypeSaleReportGroupIntervals values, cast the same way in getReportData.
	 */
	private MgComboBox groupByIntervalComboBox;
	/**
	 * Offers INVOICES and dispatch documents with multiple selection; validateForm requires at
	 * least one.
	 */
	private JSelectField sourcesSelectField;

	public ProductTypeSaleReportForm() {
		super();
		// Must run first: every component field used below is null until it is created here.
		$$$setupUI$$$();
		// The localized title is stored as a client property under the key title.
		putClientProperty("title", I18n.i18n("ProductTypeSaleReportForm.Title", "Sale by products"));
		// The enum values go in before the default is set, so BY_NAME is among the items when it
		// is chosen.
		orderByComboBox.addItems(ProductTypeSaleReportOrder.values());
		orderByComboBox.setRenderer(MgListCellRenderer.createLocalizedRenderer());
		orderByComboBox.setDefaultSelectedItem(ProductTypeSaleReportOrder.BY_NAME);
		groupByIntervalComboBox.addItems(ProductTypeSaleReportGroupIntervals.values());
		groupByIntervalComboBox.setRenderer(MgListCellRenderer.createLocalizedRenderer());
		// Starts at NONE, the same value the preview filter falls back to when its combo has no
		// selection.
		groupByIntervalComboBox.setDefaultSelectedItem(ProductTypeSaleReportGroupIntervals.NONE);
		// Same identity test as in the preview filter: only the shared INVOICES instance renders
		// as Invoices and every other option as Dispatch documents. The i18n keys are also shared
		// with that form.
		sourcesSelectField.setRenderer(new TextRenderer() {
			@Override
			public String render(Object obj) {
				return obj == ProductTypeSalePreviewFilterForm.INVOICES ? I18n.i18n("ProductTypeSalePreviewFilterForm.Invoices", "Invoices")
						: I18n.i18n("ProductTypeSalePreviewFilterForm.DispatchDocuments", "Dispatch documents");
			}
		});
		sourcesSelectField.setOptions(Arrays.asList(ProductTypeSalePreviewFilterForm.INVOICES, ProductTypeSaleReport.Source.DISPATCH_DOCUMENTS));
		// Only invoices are selected at first; the user must add dispatch documents.
		sourcesSelectField.setSelectedOption(ProductTypeSalePreviewFilterForm.INVOICES);
		// Called last, once the panel holds all its components and the combos are filled.
		setBottomPanel(bottomPanel);
	}

	@Override
	protected void validateForm() {
		// The inherited checks run first; the source check mirrors the one in the preview filter's
		// getList, here as form validation that throws ValidationException.
		super.validateForm();
		if (sourcesSelectField.getSelectedOptions().isEmpty()) {
			throw new ValidationException(I18n.i18n("ProductTypeSalePreviewFilterForm.NoDocumentTypeSelected", "You must select at least one document type!"));
		}
	}

	@Override
	protected ReportData getReportData() {
		// Copies the selection into a new HashSet before passing it to the report.
		Set<ProductTypeSaleReport.Source> sources = new HashSet<ProductTypeSaleReport.Source>(sourcesSelectField.getSelectedOptions());
		// Arguments are positional and line up with the call in
		// ProductTypeSalePreviewFilterForm.getList. The filter passes false in every position this
		// form fills with start-on-new-page, code, barcode, VAT, delta price, workstation groups,
		// margin, order initiators, product owner, only-owner sale, service agent, hide prices and
		// separate-owner pages. The two combo items are passed as getSelectedItem returns them,
		// with no NONE fallback, and an empty set of Long ids is passed as in the filter.
		return new ProductTypeSaleReport(getSelectedOrganizationUnits(), getDateInterval(),
				dateIntervalAndOrgUnitField.isByOrganizationUnitRadioButtonSelected(), startGroupOnNewPageCheckBox.isSelected(),
				showCodeCheckBox.isSelected(), showBarcodeCheckBox.isSelected(), showVATCheckBox.isSelected(),
				showDeltaPriceCheckBox.isSelected(), (ProductTypeSaleReportOrder) orderByComboBox.getSelectedItem(),
				showWorkstationGroupsCheckBox.isSelected(), showProductTypeGroupsCheckBox.isSelected(),
				showPriceMarginAccordingToSalesPriceCheckBox.isSelected(), showSalesAgentsCheckBox.isSelected(),
				showOrderInitiatorsCheckBox.isSelected(), showProductOwnerCheckBox.isSelected(),
				showOnlySaleForProductOwnerCheckBox.isSelected(), showServiceAgentCheckBox.isSelected(),
				(ProductTypeSaleReportGroupIntervals) groupByIntervalComboBox.getSelectedItem(), hidePricesCheckBox.isSelected(),
				separateOwnersOnPagesCheckBox.isSelected(), showWorkstationsCheckBox.isSelected(), new HashSet<Long>(), sources);
	}

	/**
	 * @noinspection ALL
	 */
	private void $$$setupUI$$$() {
		bottomPanel = new JPanel();
		// Eleven rows by three columns. Column 0 holds eight check boxes in rows 0 to 7 and column
		// 1 holds seven in rows 0 to 6. Rows 8 and 9 pair the sort and interval labels with their
		// combos, and the source field fills column 2.
		bottomPanel.setLayout(new GridLayoutManager(11, 3, new Insets(0, 0, 0, 0), -1, -1));
		showCodeCheckBox = new MgCheckBox();
		showCodeCheckBox.setText("Show code");
		showCodeCheckBox.setZz_i18n("ProductTypeSaleReportForm.ShowCodeCheckBox");
		bottomPanel.add(showCodeCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		showBarcodeCheckBox = new MgCheckBox();
		showBarcodeCheckBox.setText("Show barcode");
		showBarcodeCheckBox.setZz_i18n("ProductTypeSaleReportForm.ShowBarcodeCheckBox");
		bottomPanel.add(showBarcodeCheckBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		showVATCheckBox = new MgCheckBox();
		showVATCheckBox.setText("Show VAT");
		showVATCheckBox.setZz_i18n("ProductTypeSaleReportForm.ShowVATCheckBox");
		bottomPanel.add(showVATCheckBox, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		showDeltaPriceCheckBox = new MgCheckBox();
		showDeltaPriceCheckBox.setText("Show delta price");
		showDeltaPriceCheckBox.setZz_i18n("ProductTypeSaleReportForm.ShowDeltaPriceCheckBox");
		bottomPanel.add(showDeltaPriceCheckBox, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		hidePricesCheckBox = new MgCheckBox();
		hidePricesCheckBox.setText("Hide prices");
		hidePricesCheckBox.setZz_i18n("ProductTypeSaleReportForm.HidePricesCheckBox");
		bottomPanel.add(hidePricesCheckBox, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		showWorkstationsCheckBox = new MgCheckBox();
		showWorkstationsCheckBox.setText("Specify by workstations");
		showWorkstationsCheckBox.setZz_i18n("ProductTypeSaleReportForm.ShowWorkstationsCheckBox");
		bottomPanel.add(showWorkstationsCheckBox, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		showWorkstationGroupsCheckBox = new MgCheckBox();
		showWorkstationGroupsCheckBox.setText("Specify by workstation groups");
		showWorkstationGroupsCheckBox.setZz_i18n("ProductTypeSaleReportForm.ShowWorkstationGroupsCheckBox");
		bottomPanel.add(showWorkstationGroupsCheckBox, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		showProductTypeGroupsCheckBox = new MgCheckBox();
		showProductTypeGroupsCheckBox.setText("Specify by product groups");
		showProductTypeGroupsCheckBox.setZz_i18n("ProductTypeSaleReportForm.ShowProductTypeGroupsCheckBox");
		bottomPanel.add(showProductTypeGroupsCheckBox, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		showPriceMarginAccordingToSalesPriceCheckBox = new MgCheckBox();
		showPriceMarginAccordingToSalesPriceCheckBox.setText("Show margin according to sales price");
		showPriceMarginAccordingToSalesPriceCheckBox.setZz_i18n("ProductTypeSaleReportForm.ShowPriceMarginAccordingToSalesPriceCheckBox");
		// Column 1 starts here, back at row 0.
		bottomPanel.add(showPriceMarginAccordingToSalesPriceCheckBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		showSalesAgentsCheckBox = new MgCheckBox();
		showSalesAgentsCheckBox.setText("Specify by sales agents");
		showSalesAgentsCheckBox.setZz_i18n("ProductTypeSaleReportForm.ShowSalesAgentsCheckBox");
		bottomPanel.add(showSalesAgentsCheckBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		showOrderInitiatorsCheckBox = new MgCheckBox();
		showOrderInitiatorsCheckBox.setText("Specify by order initiators");
		showOrderInitiatorsCheckBox.setZz_i18n("ProductTypeSaleReportForm.ShowOrderInitiatorsCheckBox");
		bottomPanel.add(showOrderInitiatorsCheckBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		showServiceAgentCheckBox = new MgCheckBox();
		showServiceAgentCheckBox.setText("Specify by service agents");
		showServiceAgentCheckBox.setZz_i18n("ProductTypeSaleReportForm.ShowServiceAgentCheckBox");
		bottomPanel.add(showServiceAgentCheckBox, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		showProductOwnerCheckBox = new MgCheckBox();
		showProductOwnerCheckBox.setText("Specify by product owners");
		showProductOwnerCheckBox.setZz_i18n("ProductTypeSaleReportForm.ShowProductOwnerCheckBox");
		bottomPanel.add(showProductOwnerCheckBox, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		showOnlySaleForProductOwnerCheckBox = new MgCheckBox();
		showOnlySaleForProductOwnerCheckBox.setText("Show only sale for product owner");
		showOnlySaleForProductOwnerCheckBox.setZz_i18n("ProductTypeSaleReportForm.ShowOnlySaleForProductOwnerCheckBox");
		bottomPanel.add(showOnlySaleForProductOwnerCheckBox, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		separateOwnersOnPagesCheckBox = new MgCheckBox();
		separateOwnersOnPagesCheckBox.setText("Product owners on separate pages");
		separateOwnersOnPagesCheckBox.setZz_i18n("ProductTypeSaleReportForm.SeparateOwnersOnPagesCheckBox");
		bottomPanel.add(separateOwnersOnPagesCheckBox, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		// The labels are locals, kept only until setLabelFor links them to their combos at the
		// end.
		final MgLabel orderByLabel = new MgLabel();
		orderByLabel.setText("Select sort:");
		orderByLabel.setZz_i18n("ProductTypeSaleReportForm.SelectSortLabel");
		bottomPanel.add(orderByLabel, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		orderByComboBox = new MgComboBox();
		bottomPanel.add(orderByComboBox, new GridConstraints(8, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel groupByIntervalLabel = new MgLabel();
		groupByIntervalLabel.setText("Group by:");
		groupByIntervalLabel.setZz_i18n("ProductTypeSaleReportForm.GroupByIntervalLabel");
		bottomPanel.add(groupByIntervalLabel, new GridConstraints(9, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		groupByIntervalComboBox = new MgComboBox();
		bottomPanel.add(groupByIntervalComboBox, new GridConstraints(9, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		sourcesSelectField = new JSelectField();
		// Multiple selection lets both sources be chosen; vertical layout is switched on for the
		// tall cell the field occupies.
		sourcesSelectField.setMultipleSelection(true);
		sourcesSelectField.setVerticalLayout(true);
		// Spans rows 0 to 7 of column 2, beside both check box columns, anchored to the top left.
		bottomPanel.add(sourcesSelectField, new GridConstraints(0, 2, 8, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		// Links each label to its combo box once both exist.
		orderByLabel.setLabelFor(orderByComboBox);
		groupByIntervalLabel.setLabelFor(groupByIntervalComboBox);
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
		// Returns bottomPanel, the same panel the constructor passes to setBottomPanel.
		return bottomPanel;
	}
}
