/*
 * Report form for purchased quantities and values by product type, adding a bottom panel of
 * options to the inherited interval and organization unit choice. The constructor builds that
 * panel and lists every purchase order type as a document type, all of them selected. It also
 * allows an empty inventory choice and hands the panel to the base form. validateForm runs the
 * base checks and then requires at least one document type. getReportData copies every widget,
 * including the inherited page-break checkbox, into a ProductTypePurchaseReport.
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
import si.quasara.blagajna.common.report.ReportData;
import si.quasara.blagajna.inventory.gui.InventoryComboBox;
import si.quasara.blagajna.order.data.PurchaseOrderType;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;

/**
 * Report of purchased quantities and values by product types in the chosen interval.
 */
public class ProductTypePurchaseReportForm extends DateIntervalAndOrgUnitReportForm {
	private JPanel bottomPanel;
	private MgCheckBox showCodeCheckBox;
	private MgCheckBox showBarcodeCheckBox;
	private MgCheckBox specifyByProductTypeGroupCheckBox;
	private MgCheckBox includeInventoryTransfersCheckBox;
	private MgCheckBox groupByVendorsCheckBox;
	private MgCheckBox searchByDeliveryReceiverCheckBox;
	private JSelectField includedDocumentTypesSelectField;
	private InventoryComboBox inventoryComboBox;

	public ProductTypePurchaseReportForm() {
		super();
		// The widgets must exist before the select field and combo box are configured and before
		// bottomPanel is passed to setBottomPanel.
		$$$setupUI$$$();
		putClientProperty("title", I18n.i18n("ProductTypePurchaseReportForm.Title", "Purchase by products"));
		includedDocumentTypesSelectField.setOptions(Arrays.asList(PurchaseOrderType.values()));
		// Starting with every type selected means the first run includes all document types unless
		// the user unticks some.
		includedDocumentTypesSelectField.selectAll(true);
		// The null option lets the user leave the inventory unchosen.
		inventoryComboBox.setNullOptionEnabled(true);
		setBottomPanel(bottomPanel);
	}

	@Override
	protected void validateForm() {
		// The base checks run first, so their errors are reported before the document type check.
		super.validateForm();
		// Unticking every document type fails validation with a translated message.
		if (includedDocumentTypesSelectField.getSelectedOptions().isEmpty()) {
			throw new ValidationException(I18n.i18n("ProductTypePurchaseReportForm.NoDocumentTypesSelectedException", "You must select at least one document type!"));
		}
	}

	@Override
	protected ReportData getReportData() {
		// The selected options are copied into a new set, so the report gets its own collection
		// rather than the select field's.
		Set<PurchaseOrderType> includedDocumentTypes = new HashSet<PurchaseOrderType>(includedDocumentTypesSelectField.getSelectedOptions());
		// Arguments are positional: units, interval, grouping mode from the inherited field, then
		// delivery-receiver search, new page per group, code, barcode, product groups, inventory
		// transfers, document types, vendor grouping, inventory and an empty Long set.
		return new ProductTypePurchaseReport(getSelectedOrganizationUnits(), getDateInterval(),
				dateIntervalAndOrgUnitField.isByOrganizationUnitRadioButtonSelected(), searchByDeliveryReceiverCheckBox.isSelected(),
				startGroupOnNewPageCheckBox.isSelected(), showCodeCheckBox.isSelected(), showBarcodeCheckBox.isSelected(),
				specifyByProductTypeGroupCheckBox.isSelected(), includeInventoryTransfersCheckBox.isSelected(),
				includedDocumentTypes, groupByVendorsCheckBox.isSelected(), inventoryComboBox.getInventory(), new HashSet<Long>());
	}

	/**
	 * @noinspection ALL
	 */
	private void $$$setupUI$$$() {
		bottomPanel = new JPanel();
		// Seven rows by two columns: the six checkboxes stack in column 0, the inventory label and
		// combo share row 6, and the document type list fills column 1 beside the checkboxes.
		bottomPanel.setLayout(new GridLayoutManager(7, 2, new Insets(0, 0, 0, 0), -1, -1));
		showCodeCheckBox = new MgCheckBox();
		showCodeCheckBox.setText("Show code");
		showCodeCheckBox.setZz_i18n("ProductTypePurchaseReportForm.ShowCodeCheckBox");
		bottomPanel.add(showCodeCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		showBarcodeCheckBox = new MgCheckBox();
		showBarcodeCheckBox.setText("Show barcode");
		showBarcodeCheckBox.setZz_i18n("ProductTypePurchaseReportForm.ShowBarcodeCheckBox");
		bottomPanel.add(showBarcodeCheckBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		specifyByProductTypeGroupCheckBox = new MgCheckBox();
		specifyByProductTypeGroupCheckBox.setText("Specify by product groups");
		specifyByProductTypeGroupCheckBox.setZz_i18n("ProductTypePurchaseReportForm.SpecifyByProductTypeGroupCheckBox");
		bottomPanel.add(specifyByProductTypeGroupCheckBox, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		includeInventoryTransfersCheckBox = new MgCheckBox();
		includeInventoryTransfersCheckBox.setText("Include inventory transfers");
		includeInventoryTransfersCheckBox.setZz_i18n("ProductTypePurchaseReportForm.IncludeInventoryTransfersCheckBox");
		bottomPanel.add(includeInventoryTransfersCheckBox, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		groupByVendorsCheckBox = new MgCheckBox();
		groupByVendorsCheckBox.setText("Group by vendors");
		groupByVendorsCheckBox.setZz_i18n("ProductTypePurchaseReportForm.GroupByVendorsCheckBox");
		bottomPanel.add(groupByVendorsCheckBox, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		searchByDeliveryReceiverCheckBox = new MgCheckBox();
		searchByDeliveryReceiverCheckBox.setText("Search by delivery receiver");
		searchByDeliveryReceiverCheckBox.setZz_i18n("ProductTypePurchaseReportForm.SearchByDeliveryReceiverCheckBox");
		bottomPanel.add(searchByDeliveryReceiverCheckBox, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel inventoryLabel = new MgLabel();
		inventoryLabel.setText("Inventory:");
		inventoryLabel.setZz_i18n("ProductTypePurchaseReportForm.InventoryLabel");
		bottomPanel.add(inventoryLabel, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		inventoryComboBox = new InventoryComboBox();
		bottomPanel.add(inventoryComboBox, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		includedDocumentTypesSelectField = new JSelectField();
		// The document type field allows several choices and lists them vertically, spanning the
		// six checkbox rows.
		includedDocumentTypesSelectField.setMultipleSelection(true);
		includedDocumentTypesSelectField.setVerticalLayout(true);
		bottomPanel.add(includedDocumentTypesSelectField, new GridConstraints(0, 1, 6, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		inventoryLabel.setLabelFor(inventoryComboBox);
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
		// Returns the bottom panel, the same panel the constructor hands to setBottomPanel.
		return bottomPanel;
	}
}
