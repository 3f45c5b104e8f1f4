package si.quasara.blagajna.product.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextPane;

import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.AbstractExternalInvoicingPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.common.data.Language;
import si.quasara.common.gui.mgwidget.InternationalizedFieldHelper;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.util.ObjectUtils;

public class SellingProductTypeForm extends ObjectAbstractEditForm<ProductType> {
	private JPanel mainPanel;
	private MgLabel productTypeNameLabel;
	private MgTextField nameTextField;
	private MgLabel productTypeGroupLabel;
	private MgLabel inCatalogLabel;
	private MgTextArea inCatalogTextArea1;
	private ProductTypeGroupComboBox productTypeGroupComboBox;
	private JTextPane inCatalogTextArea;
	private MgTextField codeTextFiled;
	private MgTextField barcodeTextField;
	private InternationalizedFieldHelper nameI18nFieldHelper; 

	public SellingProductTypeForm() {
		super(I18n.i18n("ProductTypeForm.Title", "Product"));
		$$$setupUI$$$();
		add(mainPanel);

		GlobalSettings globalSettings = GlobalSettings.getInstance();
		productTypeGroupComboBox.setVisible(globalSettings.isUseProductTypesGroups());
		codeTextFiled.setVisible(globalSettings.isCodeOnProductTypeOptionVisible());
		barcodeTextField.setVisible(globalSettings.isBarcodeOnProductTypeOptionVisible());

		setInternationalized(true);
		nameI18nFieldHelper = new InternationalizedFieldHelper(nameTextField);
	}

	@Override
	protected void updateForm(boolean isClone) {
		nameI18nFieldHelper.setTexts(getCatalogProductNames(data));
		codeTextFiled.setText(data.getCode());
		barcodeTextField.setText(data.getBarcode());
		productTypeGroupComboBox.setSelectedItem(data.getProductTypeGroup());
		StringBuilder sbuf = new StringBuilder();
		for (CatalogProduct catalogProduct : data.getNotDeletedCatalogProducts()) {
			CatalogCategory category = catalogProduct.getParentCategory();
			sbuf
					.append(category.getCatalog().getName() + ": " + category.getPath())
					.append(" > ")
					.append(catalogProduct.getName())
					.append("\n");
		}
		inCatalogTextArea.setText(sbuf.toString().trim());
	}

	private Map<Language, String> getCatalogProductNames(ProductType productType) {
		List<CatalogProduct> catalogProductList = productType.getNotDeletedCatalogProducts();
		if (!catalogProductList.isEmpty()) {
			return catalogProductList.get(0).getNames();
		}
		Map<Language, String> names = new HashMap<>();
		names.put(nameI18nFieldHelper.getLanguage(), productType.getName());
		return names;
	}

	@Override
	protected void updateData()  {
		validateForm();
		Transaction tx = session.beginTransaction();
		data.setName(nameI18nFieldHelper.getText());
		GlobalSettings globalSettings = GlobalSettings.getInstance();
		if (globalSettings.isUseProductTypesGroups()) {
			data.setProductTypeGroup((ProductTypeGroup) productTypeGroupComboBox.getSelectedItem());
		}
		if (globalSettings.isCodeOnProductTypeOptionVisible()) {
			data.setCode(codeTextFiled.getText());
		}
		if (globalSettings.isBarcodeOnProductTypeOptionVisible()) {
			data.setBarcode(barcodeTextField.getText());
		}
		for (CatalogProduct catalogProduct : data.getNotDeletedCatalogProducts()) {
			catalogProduct.setName(nameI18nFieldHelper.getText());
			catalogProduct.setNames(nameI18nFieldHelper.getTexts());
			if (globalSettings.isCodeOnProductTypeOptionVisible()) {
				catalogProduct.setCode(codeTextFiled.getText());
			}
			catalogProduct.save(session);
		}
		data.save(session);
		tx.commit();
	}

	private void validateForm() {
		AbstractExternalInvoicingPlugin productTypeCodeValidationPlugin = ExternalInvoicingPluginFactory.getProductTypeCodeValidationPlugin();
		if (productTypeCodeValidationPlugin != null) {
			productTypeCodeValidationPlugin.validateProductTypeCode(codeTextFiled.getText(), nameI18nFieldHelper.getText());
		}
		AbstractExternalInvoicingPlugin productTypeGroupValidationPlugin = ExternalInvoicingPluginFactory.getProductTypeGroupValidationPlugin();
		if (productTypeGroupValidationPlugin != null) {
			productTypeGroupValidationPlugin.validateProductTypeGroup((ProductTypeGroup) productTypeGroupComboBox.getSelectedItem(), data == null ? "" : data.getName());
		}
	}

	/**
	 * Is this form modified?
	 *
	 * @return True if it is modified to save.
	 */
	@Override
	public boolean isModified() {
		return ObjectUtils.isDifferent(nameI18nFieldHelper.getText(), data.getName()) ||
			   GlobalSettings.getInstance().isUseProductTypesGroups() &&
											  ObjectUtils.isDifferent(productTypeGroupComboBox.getSelectedItem(), data.getProductTypeGroup()) ||
			   GlobalSettings.getInstance().isCodeOnProductTypeOptionVisible() &&
											  ObjectUtils.isDifferent(codeTextFiled.getText(), data.getCode()) ||
			   GlobalSettings.getInstance().isBarcodeOnProductTypeOptionVisible() &&
											  ObjectUtils.isDifferent(barcodeTextField.getText(), data.getBarcode());
	}

	/**
	 * Method generated by IntelliJ IDEA GUI Designer
	 * >>> IMPORTANT!! <<<
	 * DO NOT edit this method OR call it in your code!
	 *
	 * @noinspection ALL
	 */
	private void $$$setupUI$$$() {
		mainPanel = new JPanel();
		mainPanel.setLayout(new GridLayoutManager(3, 6, new Insets(0, 0, 0, 0), -1, -1));
		productTypeNameLabel = new MgLabel();
		productTypeNameLabel.setText("Name:");
		productTypeNameLabel.setZz_i18n("ProductsEditForm.NameLabel");
		mainPanel.add(productTypeNameLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		nameTextField = new MgTextField();
		nameTextField.setRequired(true);
		mainPanel.add(nameTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
		productTypeGroupLabel = new MgLabel();
		productTypeGroupLabel.setText("Group:");
		productTypeGroupLabel.setZz_i18n("ProductsEditForm.ProductTypeGroupLabel");
		mainPanel.add(productTypeGroupLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(71, 24), null, 0, false));
		inCatalogLabel = new MgLabel();
		inCatalogLabel.setText("In catalog:");
		inCatalogLabel.setZz_i18n("ProductsEditForm.InCatalogLabel");
		mainPanel.add(inCatalogLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		productTypeGroupComboBox = new ProductTypeGroupComboBox();
		mainPanel.add(productTypeGroupComboBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		inCatalogTextArea = new JTextPane();
		inCatalogTextArea.setEditable(false);
		mainPanel.add(inCatalogTextArea, new GridConstraints(2, 1, 1, 5, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(150, 50), null, 0, false));
		final MgLabel codeLabel = new MgLabel();
		codeLabel.setText("Code:");
		codeLabel.setZz_i18n("ProductsEditForm.CodeLabel");
		mainPanel.add(codeLabel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		codeTextFiled = new MgTextField();
		codeTextFiled.setColumns(10);
		mainPanel.add(codeTextFiled, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel barcodeLabel = new MgLabel();
		barcodeLabel.setText("Barcode:");
		barcodeLabel.setZz_i18n("ProductsEditForm.BarcodeLabel");
		mainPanel.add(barcodeLabel, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		barcodeTextField = new MgTextField();
		barcodeTextField.setColumns(10);
		mainPanel.add(barcodeTextField, new GridConstraints(0, 5, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		productTypeNameLabel.setLabelFor(nameTextField);
		productTypeGroupLabel.setLabelFor(productTypeGroupComboBox);
		codeLabel.setLabelFor(codeTextFiled);
		barcodeLabel.setLabelFor(barcodeTextField);
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}

}
