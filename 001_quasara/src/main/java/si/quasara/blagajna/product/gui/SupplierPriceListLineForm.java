/*
 * Edit form for a single supplier price list line, used by the lines table as its row editor. Its
 * fields bind by property name to product type, name, code, description, net unit price,
 * conversion ratio and comment. The product picker is limited to the purchased role and to the
 * catalogs of the organization units the owning table passes in through setOrganizationUnits. The
 * constructor turns off this form's own entity save and transaction commit; edited lines are
 * instead collected from the table by SupplierPriceListForm.createData. validateForm adds a check
 * that rejects a conversion ratio of zero.
 */
package si.quasara.blagajna.product.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.math.BigDecimal;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.AutoBindingObjectAbstractEditForm;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.data.ProductRole;
import si.quasara.blagajna.product.data.SupplierPriceListLine;
import si.quasara.common.FieldValidationException;
import si.quasara.common.gui.JMoneyField;
import si.quasara.common.gui.mgwidget.MgDecimalField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;

/**
 * Form for editing {@link SupplierPriceListLine}s.
 */
@SuppressWarnings("serial")
public class SupplierPriceListLineForm extends AutoBindingObjectAbstractEditForm<SupplierPriceListLine> {
	private JPanel mainPanel;
	private MgTextArea commentTextArea;
	private JProductTypeField productTypeField;
	private MgTextField nameTextField;
	private MgTextField codeTextField;
	private MgTextArea descriptionTextArea;
	private JMoneyField priceField;
	private MgDecimalField conversionRatioField;

	public SupplierPriceListLineForm() {
		super(SupplierPriceListLine.class);
		$$$setupUI$$$();
		add(mainPanel);
		// Limits the product picker to product types with the PURCHASED role.
		productTypeField.setProductRole(ProductRole.PURCHASED);
		// This form does not save the line or commit a transaction itself.
		setSaveEntityAndCommitTransaction(false);
	}
	
	@Override
	public void setDataAndUpdateForm(SupplierPriceListLine tableData,
			boolean isClone) {
		// A null argument becomes a new SupplierPriceListLine, so adding a line and editing one
		// take the same path.
		super.setDataAndUpdateForm(tableData == null ? new SupplierPriceListLine() : tableData, isClone);
	}
	
	/**
	 * Converts the organization units to their catalogs and restricts the product picker to those;
	 * the lines table calls this when it creates the form and again whenever the unit selection
	 * changes.
	 */
	public void setOrganizationUnits(List<Party> organizationUnits) {
		productTypeField.setCatalogs(Catalog.getCatalogs(organizationUnits));
	}

	@Override
	protected void validateForm() {
		// Base validation runs first. Then an empty conversion ratio is allowed and any nonzero
		// value, negative included, passes. compareTo is used because BigDecimal.equals also
		// compares scale: 0.00 equals ZERO under compareTo but not under equals, so both 0 and
		// 0.00 are rejected.
		super.validateForm();
		if (conversionRatioField.getValue() != null && conversionRatioField.getValue().compareTo(BigDecimal.ZERO) == 0) {
			// Passing the field with the exception ties the error message to the conversion ratio
			// input.
			throw new FieldValidationException(I18n.i18n("SelectOrCreateProductDialog.InvalidConversionRatio", 
					"Invalid conversion ratio!"), conversionRatioField);
		}
	}

	/**
	 * Lays out a 5×4 grid: row 0 the product picker spanning three columns; row 1 name and code;
	 * row 2 description; row 3 price and conversion ratio; row 4 the comment.
	 */
	private void $$$setupUI$$$() {
		mainPanel = new JPanel();
		mainPanel.setLayout(new GridLayoutManager(5, 4, new Insets(0, 0, 0, 0), -1, -1));
		MgLabel mgLabel1 = new MgLabel();
		mgLabel1.setText("Comment:");
		mainPanel.add(mgLabel1, new GridConstraints(4, 0, 1, 1, 9, 0, 0, 4, null, null, null, 0, false));
		JScrollPane scrollPane1 = new JScrollPane();
		mainPanel.add(scrollPane1, new GridConstraints(4, 1, 1, 3, 0, 3, 3, 2, null, null, null, 0, false));
		commentTextArea = new MgTextArea();
		commentTextArea.setBoundProperty("comment");
		commentTextArea.setRows(3);
		scrollPane1.setViewportView(commentTextArea);
		MgLabel mgLabel2 = new MgLabel();
		mgLabel2.setText("Name:");
		mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
		nameTextField = new MgTextField();
		nameTextField.setBoundProperty("name");
		nameTextField.setColumns(30);
		mainPanel.add(nameTextField, new GridConstraints(1, 1, 1, 1, 0, 1, 2, 0, null, null, null, 0, false));
		MgLabel mgLabel3 = new MgLabel();
		mgLabel3.setText("Code:");
		mainPanel.add(mgLabel3, new GridConstraints(1, 2, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
		codeTextField = new MgTextField();
		codeTextField.setBoundProperty("code");
		codeTextField.setColumns(15);
		mainPanel.add(codeTextField, new GridConstraints(1, 3, 1, 1, 8, 0, 4, 0, null, null, null, 0, false));
		MgLabel mgLabel4 = new MgLabel();
		mgLabel4.setText("Description:");
		mainPanel.add(mgLabel4, new GridConstraints(2, 0, 1, 1, 9, 0, 0, 4, null, null, null, 0, false));
		JScrollPane scrollPane2 = new JScrollPane();
		mainPanel.add(scrollPane2, new GridConstraints(2, 1, 1, 3, 0, 3, 5, 2, null, null, null, 0, false));
		descriptionTextArea = new MgTextArea();
		descriptionTextArea.setBoundProperty("description");
		descriptionTextArea.setRows(3);
		scrollPane2.setViewportView(descriptionTextArea);
		MgLabel mgLabel5 = new MgLabel();
		mgLabel5.setText("Price:");
		mainPanel.add(mgLabel5, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
		priceField = new JMoneyField();
		priceField.setBoundProperty("netUnitPrice");
		mainPanel.add(priceField, new GridConstraints(3, 1, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
		MgLabel mgLabel6 = new MgLabel();
		mgLabel6.setText("Product:");
		mainPanel.add(mgLabel6, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
		productTypeField = new JProductTypeField();
		productTypeField.setBoundProperty("productType");
		mainPanel.add(productTypeField, new GridConstraints(0, 1, 1, 3, 0, 1, 3, 3, null, null, null, 0, false));
		MgLabel mgLabel7 = new MgLabel();
		mgLabel7.setText("Conversion ratio:");
		mainPanel.add(mgLabel7, new GridConstraints(3, 2, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
		conversionRatioField = new MgDecimalField();
		conversionRatioField.setBoundProperty("conversionRatio");
		conversionRatioField.setColumns(5);
		mainPanel.add(conversionRatioField, new GridConstraints(3, 3, 1, 1, 8, 0, 4, 0, null, null, null, 0, false));
		mgLabel1.setLabelFor(commentTextArea);
		mgLabel2.setLabelFor(nameTextField);
		mgLabel3.setLabelFor(codeTextField);
		mgLabel4.setLabelFor(descriptionTextArea);
		mgLabel5.setLabelFor(priceField);
		mgLabel6.setLabelFor(productTypeField);
		mgLabel7.setLabelFor(conversionRatioField);
	}

	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}

}
