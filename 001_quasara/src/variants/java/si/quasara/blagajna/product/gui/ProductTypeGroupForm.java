/*
 * Edits one product group: its name, code, description and parent group. updateForm copies the
 * group's fields into the widgets. updateData copies them back and saves the group in a
 * transaction on the session inherited from ObjectAbstractEditForm, creating a new group when none
 * is loaded. isModified compares the widgets with the group to detect unsaved edits. The widgets
 * are built and laid out by $$$setupUI$$$, which the constructor calls before adding the panel.
 */
package si.quasara.blagajna.product.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.ProtelValidator;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.util.ObjectUtils;

public class ProductTypeGroupForm extends ObjectAbstractEditForm<ProductTypeGroup> {
	private JPanel mainPanel;
	private MgTextField nameTextField;
	private MgTextArea descriptionTextArea;
	private ProductTypeGroupComboBox parentProductTypeGroupComboBox;
	private MgTextField codeTextField;

	public ProductTypeGroupForm() {
		super(I18n.i18n("ProductTypeGroupForm.Title", "Product group"));
		// Must come before add, because mainPanel stays null until the setup method creates it.
		$$$setupUI$$$();
		add(mainPanel);
	}

	@Override
	protected void updateForm(boolean isClone) {
		// The combo is refreshed on every load, including when no group is given.
		parentProductTypeGroupComboBox.refresh();
		// With no group, only the parent selection is reset; the three text widgets keep whatever
		// they last showed.
		if (data == null)
			parentProductTypeGroupComboBox.setProductTypeGroup(null);
		else {
			nameTextField.setText(data.getName());
			descriptionTextArea.setText(data.getDescription());
			parentProductTypeGroupComboBox.setProductTypeGroup(data.
					getParentProductTypeGroup());
			codeTextField.setText(data.getCode());
		}
	}

	@Override
	protected void updateData() {
		String name = nameTextField.getText();
		String description = descriptionTextArea.getText();
		String code = codeTextField.getText();
		// With the Protel plugin on, the code is checked together with the name before any
		// transaction begins, so a check that throws leaves no transaction open and the group
		// unchanged.
		if (ExternalInvoicingPluginFactory.isProtelPluginEnabled())
			ProtelValidator.getAndValidateProductGroupCode(code, name); // validate code
		Transaction tx = session.beginTransaction();
		// A null group means a new one is being entered, so it is created from the three values
		// rather than updated.
		if (data == null)
			data = new ProductTypeGroup(code, name, description);
		else {
			data.setCode(code);
			data.setName(name);
			data.setDescription(description);
		}
		// The parent is set in both cases, unless the group itself is selected. An empty combo
		// selection stores a null parent.
		ProductTypeGroup parent = parentProductTypeGroupComboBox.getProductTypeGroup();
		if (ObjectUtils.isDifferent(parent, data)) data.setParentProductTypeGroup(parent);
		// Saved through the same session whose transaction was opened above, then committed.
		data.save(session);
		tx.commit();
	}

	@Override
	public boolean isModified() {
		// For a new group, an entered name or description or a selected parent counts as a change.
		if (data == null)
			return nameTextField.isEntered() || descriptionTextArea.isEntered() ||
					parentProductTypeGroupComboBox.getProductTypeGroup() != null;
		// For an existing group, each widget is compared with its stored value, including the
		// parent; for example, switching the parent from a group to none marks the form modified.
		return 	ObjectUtils.isDifferent(nameTextField.getText(), data.getName()) ||
				ObjectUtils.isDifferent(descriptionTextArea.getText(), data.getDescription()) ||
				ObjectUtils.isDifferent(codeTextField.getText(), data.getCode()) ||
				ObjectUtils.isDifferent(parentProductTypeGroupComboBox.getProductTypeGroup(),
						data.getParentProductTypeGroup());
	}

	private void $$$setupUI$$$() {
		mainPanel = new JPanel();
		// Three rows by four columns: parent in row 0, name and code in row 1, description in row
		// 2.
		mainPanel.setLayout(new GridLayoutManager(3, 4, new Insets(0, 0, 0, 0), -1, -1));
		final MgLabel mgLabel1 = new MgLabel();
		mgLabel1.setText("Name:");
		mgLabel1.setZz_i18n("ProductTypeGroupForm.NameLabel");
		mainPanel.add(mgLabel1, new com.intellij.uiDesigner.core.GridConstraints(1, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel2 = new MgLabel();
		mgLabel2.setText("Description:");
		mgLabel2.setZz_i18n("ProductTypeGroupForm.DescriptionLabel");
		// The description label is anchored northwest, so it stays at the top of the taller
		// text-area row.
		mainPanel.add(mgLabel2, new com.intellij.uiDesigner.core.GridConstraints(2, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_NORTHWEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		nameTextField = new MgTextField();
		nameTextField.setBoundProperty("name");
		nameTextField.setRequired(true);
		// The name field may grow horizontally from a preferred width of 150, while its label in
		// column 0 keeps a fixed size.
		mainPanel.add(nameTextField, new com.intellij.uiDesigner.core.GridConstraints(1, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
		final JScrollPane scrollPane1 = new JScrollPane();
		// The description scroll pane spans columns 1 to 3 of row 2 and can grow in both
		// directions, from a preferred width of 300.
		mainPanel.add(scrollPane1, new com.intellij.uiDesigner.core.GridConstraints(2, 1, 1, 3, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(300, -1), null, 0, false));
		descriptionTextArea = new MgTextArea();
		// Three rows of fifty columns with word wrapping, so long descriptions break at word
		// boundaries instead of needing sideways scrolling.
		descriptionTextArea.setColumns(50);
		descriptionTextArea.setLineWrap(true);
		descriptionTextArea.setRows(3);
		descriptionTextArea.setWrapStyleWord(true);
		scrollPane1.setViewportView(descriptionTextArea);
		final MgLabel mgLabel3 = new MgLabel();
		mgLabel3.setText("Parent:");
		mgLabel3.setZz_i18n("ProductTypeGroupForm.ParentLabel");
		mainPanel.add(mgLabel3, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		parentProductTypeGroupComboBox = new ProductTypeGroupComboBox();
		// The parent combo spans columns 1 to 3 of row 0 but keeps a fixed size.
		mainPanel.add(parentProductTypeGroupComboBox, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 3, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel4 = new MgLabel();
		mgLabel4.setText("Code:");
		mgLabel4.setZz_i18n("ProductTypeGroupForm.CodeLabel");
		mainPanel.add(mgLabel4, new com.intellij.uiDesigner.core.GridConstraints(1, 2, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		codeTextField = new MgTextField();
		// Six columns wide; it sits to the right of the code label in row 1 and may shrink or grow
		// horizontally.
		codeTextField.setColumns(6);
		codeTextField.setText("");
		mainPanel.add(codeTextField, new com.intellij.uiDesigner.core.GridConstraints(1, 3, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		mgLabel1.setLabelFor(nameTextField);
		mgLabel2.setLabelFor(descriptionTextArea);
		mgLabel3.setLabelFor(parentProductTypeGroupComboBox);
		mgLabel4.setLabelFor(codeTextField);
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
		// Returns the same panel the constructor adds to the form.
		return mainPanel;
	}
}
