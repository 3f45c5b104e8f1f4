/*
 * Extends the date interval and organization unit report form with a bottom panel for choosing the
 * customer, sort order, product and delta price options, and document types. The constructor first
 * builds the widgets, then fills and configures them and hands the panel to the base form. When a
 * report is requested, getReportData reads every control and builds a PurchaserSaleReport from
 * them. If no document type is selected, that constructor throws the user-facing error.
 */
package si.quasara.blagajna.sale.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSelectField;
import si.quasara.blagajna.common.gui.TextRenderer;
import si.quasara.blagajna.common.report.ReportData;
import si.quasara.blagajna.order.gui.selectors.JPartyField;
import si.quasara.blagajna.party.PartyFilter;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.renderer.MgListCellRenderer;

public class PurchaserSaleReportForm extends DateIntervalAndOrgUnitReportForm {
	private JPanel bottomPanel;

	private MgCheckBox showProductsComboBox;
	private MgComboBox orderByComboBox;
	private JSelectField includedDocumentsJSelectField;
	private MgCheckBox showDeltaPriceCheckBox;
	private JPartyField customerSelectorField;

	public PurchaserSaleReportForm() {
		super();
		// The widget fields are null until this builds them. Every configuration call that follows
		// depends on it running first.
		$$$setupUI$$$();

		// Stores the localized window title as a client property on the form.
		putClientProperty("title", I18n.i18n("PurchaserSaleReportForm.Title", "Sale by purchaser report"));
		// The combo lists both sort orders, and the localized renderer shows each one through
		// toLocalizedString rather than its constant name.
		orderByComboBox.addItems(PurchaserSaleReportOrder.values());
		orderByComboBox.setRenderer(MgListCellRenderer.createLocalizedRenderer());
		// Purchaser name is the initial sort, so getReportData always gets a non-null order unless
		// the selection is cleared.
		orderByComboBox.setDefaultSelectedItem(PurchaserSaleReportOrder.BY_PURCHASER_NAME);
		// Checking the show-products box disables the sort combo, and clearing it enables the
		// combo again. The combo's current value is still passed to the report either way.
		showProductsComboBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				boolean selected = showProductsComboBox.isSelected();
				orderByComboBox.setEnabled(!selected);
			}
		});
		// Each option is stored as a DocumentType and shown only by its localized name. The
		// renderer's cast assumes every option is a DocumentType.
		includedDocumentsJSelectField.setRenderer(new TextRenderer() {
			@Override
			public String render(Object obj) {
				return ((DocumentType)obj).toLocalizedString(true);
			}
		});
		// Only these four types can be chosen. Each one reaches the report as a separate query.
		includedDocumentsJSelectField.setOptions(Arrays.asList(DocumentType.INVOICE, DocumentType.INTERNAL_CONSUMPTION, DocumentType.REPRESENTATION, DocumentType.WRITE_OFF));
		// Invoices are preselected, so the report constructor's empty-selection error comes up
		// only when the user clears every option.
		includedDocumentsJSelectField.setSelectedOption(DocumentType.INVOICE);

		// Hands the panel built in $$$setupUI$$$ to the base form, which places it below its own
		// date and organization unit controls.
		setBottomPanel(bottomPanel);
		// Hides the base form's separate-pages option for this report.
		setSeparatePagesCheckBoxVisible(false);
	}

	@Override
	protected ReportData getReportData() {
		// With no party chosen the customer is null, and the report then includes all purchasers.
		Party customer = (customerSelectorField.isPartySelected() ? customerSelectorField.getParty() : null);
		// Organization unit columns are shown only when the by-organization-unit radio button is
		// selected. In that case the query is also restricted to getSelectedOrganizationUnits.
		return new PurchaserSaleReport(getSelectedOrganizationUnits(), customer, dateIntervalAndOrgUnitField.isByOrganizationUnitRadioButtonSelected(),
                                       dateIntervalAndOrgUnitField.getDateInterval(), showProductsComboBox.isSelected(), showDeltaPriceCheckBox.isSelected(),
                                       (PurchaserSaleReportOrder)orderByComboBox.getSelectedItem(), includedDocumentsJSelectField.getSelectedOptions());
	}

	/**
	 * Builds the bottom panel with the customer, sort and document selectors.
	 */
	private void $$$setupUI$$$() {
		bottomPanel = new JPanel();
		// The grid has three rows and three columns. Row 0 holds the customer label and field, row
		// 1 the sort label and combo, and row 2 the checkbox panel and the document panel.
		bottomPanel.setLayout(new GridLayoutManager(3, 3, new Insets(0, 0, 0, 0), -1, -1));
		orderByComboBox = new MgComboBox();
		orderByComboBox.setName("PurchaserSaleReportForm.orderByComboBox");
		// The sort combo sits at row 1, column 1 and spans two columns, so it lines up under the
		// customer field.
		bottomPanel.add(orderByComboBox, new GridConstraints(1, 1, 1, 2, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel1 = new MgLabel();
		mgLabel1.setText("Select sort:");
		mgLabel1.setZz_i18n("PurchaserSaleReportForm.SelectSortLabel");
		bottomPanel.add(mgLabel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final JPanel panel1 = new JPanel();
		panel1.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
		// The document selector panel fills row 2, column 2, to the right of the checkbox panel.
		bottomPanel.add(panel1, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
		final MgLabel mgLabel2 = new MgLabel();
		mgLabel2.setText("Include following in report:");
		mgLabel2.setZz_i18n("PurchaserSaleReportForm.IncludeFollowingDocumentsInReport");
		panel1.add(mgLabel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final JPanel panel2 = new JPanel();
		panel2.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
		panel1.add(panel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		includedDocumentsJSelectField = new JSelectField();
		// Multiple selection lets several document types be reported together. getSelectedOptions
		// returns the whole set.
		includedDocumentsJSelectField.setMultipleSelection(true);
		includedDocumentsJSelectField.setName("PurchaserSaleReportForm.includedDocumentsJSelectField");
		includedDocumentsJSelectField.setVerticalLayout(true);
		// This is the only constraint here with an indent of 2, which offsets the selector under
		// its label.
		panel2.add(includedDocumentsJSelectField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 2, false));
		final JPanel panel3 = new JPanel();
		panel3.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
		// The checkbox panel spans columns 0 and 1 of row 2.
		bottomPanel.add(panel3, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		showProductsComboBox = new MgCheckBox();
		// Show products starts cleared, so the sort combo starts enabled.
		showProductsComboBox.setSelectedDefault(false);
		showProductsComboBox.setText("Show products");
		showProductsComboBox.setZz_i18n("PurchaserSaleReportForm.SpecifyByProductTypeCheckBox");
		panel3.add(showProductsComboBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		showDeltaPriceCheckBox = new MgCheckBox();
		showDeltaPriceCheckBox.setText("Show delta price");
		showDeltaPriceCheckBox.setZz_i18n("PurchaserSaleReportForm.ShowDeltaPriceCheckBox");
		panel3.add(showDeltaPriceCheckBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
		customerSelectorField = new JPartyField();
		customerSelectorField.setAlignmentX(0.5f);
		// Limits the selectable parties to customers, which the report then matches against each
		// order's purchaser party.
		customerSelectorField.setFilter(PartyFilter.CUSTOMERS_ONLY);
		// The customer field takes row 0, column 1, next to its label in column 0.
		bottomPanel.add(customerSelectorField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		final MgLabel mgLabel3 = new MgLabel();
		mgLabel3.setText("Customer:");
		mgLabel3.setZz_i18n("PurchaserSaleReportForm.SelectCustomerLabel");
		bottomPanel.add(mgLabel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
	}

	@Override
	public JComponent $$$getRootComponent$$$() {
		return bottomPanel;
	}

}
