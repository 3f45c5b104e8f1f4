package si.quasara.blagajna.product.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.ProtelValidator;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.order.gui.edit.TaxTypeComboBox;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.data.TaxTypeGroup;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.JPercentageField;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgEnumComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.util.ObjectUtils;

public class TaxTypeForm extends ObjectAbstractEditForm<TaxType> {

	private JPanel mainPanel;
	private JPercentageField rateDecimalField;
    private MgCheckBox purchasingTaxCheckBox;
    private MgCheckBox sellingTaxCheckBox;
    private TaxTypeComboBox subTaxType1ComboBox;
    private TaxTypeComboBox subTaxType2ComboBox;
    private MgTextField nameTextField;
    private JScrollPane descriptionScrollPane;
    private MgTextArea descriptionTextArea;
    private MgTextField codeTextField;
    private MgEnumComboBox<TaxTypeGroup> taxTypeGroupComboBox;

	public TaxTypeForm() {
		super(I18n.i18n("TaxTypeForm.Title", "Tax type"));
		add(mainPanel);

        taxTypeGroupComboBox.setEnumClass(TaxTypeGroup.class);
        taxTypeGroupComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    enableOrDisableFields();
                    if (isComposedTaxSelected()) {
                        recalculateTaxRateFromSubTaxTypes();
                    }
                }
            }
        });
        taxTypeGroupComboBox.setDefaultSelectedItem(TaxTypeGroup.VAT);

        enableOrDisableFields();

        subTaxType1ComboBox.initOptions(true, false);
        subTaxType2ComboBox.initOptions(true, false);
        subTaxType1ComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                recalculateTaxRateFromSubTaxTypes();
            }
        });
        subTaxType2ComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                recalculateTaxRateFromSubTaxTypes();
            }
        });

	}

    private void recalculateTaxRateFromSubTaxTypes() {
        TaxType taxType1 = subTaxType1ComboBox.getTaxType();
        TaxType taxType2 = subTaxType2ComboBox.getTaxType();
        if (taxType1 == null && taxType2 == null) {
            rateDecimalField.setValue(null);
        } else {
            BigDecimal percentage1 = taxType1 == null ? BigDecimal.ZERO : taxType1.getPercentage();
            BigDecimal percentage2 = taxType2 == null ? BigDecimal.ZERO : taxType2.getPercentage();
            rateDecimalField.setValue(percentage1.add(percentage2));
        }

    }

    private void enableOrDisableFields() {
        rateDecimalField.setEditable(!isComposedTaxSelected());
        subTaxType1ComboBox.setVisible(isComposedTaxSelected());
        subTaxType2ComboBox.setVisible(isComposedTaxSelected());
    }

    private boolean isComposedTaxSelected() {
        return taxTypeGroupComboBox.getSelectedItem() == TaxTypeGroup.COMPOSED;
    }

    @Override
	protected void updateForm(boolean isClone) {
		if (data != null) {
            codeTextField.setText(data.getCode());
			nameTextField.setText(data.getName());
			descriptionTextArea.setText(data.getDescription());
            sellingTaxCheckBox.setSelected(data.isSellingTax());
            purchasingTaxCheckBox.setSelected(data.isPurchasingTax());
            Iterator<TaxType> iterator = data.getSubTaxTypes().iterator();
            if (iterator.hasNext()) {
                subTaxType1ComboBox.setSelectedItem(iterator.next());
            }
            if (iterator.hasNext()) {
                subTaxType2ComboBox.setSelectedItem(iterator.next());
            }
            taxTypeGroupComboBox.setSelectedItem(data.getGroup());
            rateDecimalField.setValue(data.getPercentage() == null ? null : data.getPercentage());
		}
		rateDecimalField.setEnabled(data == null || isClone);
        taxTypeGroupComboBox.setEnabled(data == null || isClone);
	}

	@Override
	protected void updateData() {
        validateInput();
		Transaction tx = session.beginTransaction();
		if (data == null) {
			data = new TaxType(taxTypeGroupComboBox.getSelectedItem(), codeTextField.getText(), nameTextField.getText(),
					descriptionTextArea.getText(), rateDecimalField.getValue(), sellingTaxCheckBox.isSelected(),
					purchasingTaxCheckBox.isSelected());
		} else {
            data.setCode(codeTextField.getText());
			data.setName(nameTextField.getText());
			data.setDescription(descriptionTextArea.getText());
            data.setPercentage(rateDecimalField.getValue());
            data.setSellingTax(sellingTaxCheckBox.isSelected());
            data.setPurchasingTax(purchasingTaxCheckBox.isSelected());
            data.setGroup(taxTypeGroupComboBox.getSelectedItem());
		}
        data.clearSubTaxTypes();
        if (isComposedTaxSelected()) {
            data.addSubTaxType(subTaxType1ComboBox.getTaxType());
            data.addSubTaxType(subTaxType2ComboBox.getTaxType());
        }
		data.save(session);
		tx.commit();
	}

    private void validateInput() {
        if (taxTypeGroupComboBox.getSelectedItem() == TaxTypeGroup.TOURIST_TAX && !GlobalSettings.getInstance().
                isTouristTaxationEnabled()) {
            throw new UserException(I18n.i18n("TaxTypeForm.TouristTaxDisabled", "Tourist taxation is disabled.\nIf you want to select this tax type group, edit setting in global products settings."));
        }
        if (!sellingTaxCheckBox.isSelected() && !purchasingTaxCheckBox.isSelected()) {
            throw new UserException(I18n.i18n("TaxTypeForm.NoTypeSelectedException", "Tax must be selling, purchasing or both"));
        }
        if (isComposedTaxSelected() && (subTaxType1ComboBox.getSelectedItem() == null || subTaxType2ComboBox.getSelectedItem() == null)) {
            throw new UserException(I18n.i18n("TaxTypeForm.BothSubTaxTypesMustBeSelected",
                    "You must select both sub taxes for this composed tax."));
        }
        if (ExternalInvoicingPluginFactory.isProtelPluginEnabled()) {
            ProtelValidator.getAndValidateTaxCode(codeTextField.getText(), nameTextField.getText());
        }
    }

    @Override
	public boolean isModified() {
		if (data == null) {
			return codeTextField.isEntered() || nameTextField.isEntered() || descriptionTextArea.isEntered()
					|| rateDecimalField.isEntered() || sellingTaxCheckBox.isSelected() || purchasingTaxCheckBox.isSelected();
		}
        return ObjectUtils.isDifferent(codeTextField.getText(), data.getCode())
				|| ObjectUtils.isDifferent(nameTextField.getText(), data.getName())
				|| ObjectUtils.isDifferent(descriptionTextArea.getText(), data.getDescription())
				|| ObjectUtils.isDifferent(rateDecimalField.getValue(), data.getPercentage())
                || ObjectUtils.isDifferent(sellingTaxCheckBox.isSelected(), data.isSellingTax())
                || ObjectUtils.isDifferent(purchasingTaxCheckBox.isSelected(), data.isPurchasingTax())
                || ObjectUtils.isDifferent(taxTypeGroupComboBox.getSelectedItem(), data.getGroup());
	}

	{
// GUI initializer generated by IntelliJ IDEA GUI Designer
// >>> IMPORTANT!! <<<
// DO NOT EDIT OR ADD ANY CODE HERE!
$$$setupUI$$$();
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
		mainPanel.setLayout(new GridLayoutManager(6, 2, new Insets(0, 0, 0, 0), -1, -1));
		final MgLabel mgLabel1 = new MgLabel();
		mgLabel1.setText("Selling:");
		mgLabel1.setZz_i18n("TaxTypeForm.SellingLabel");
		mainPanel.add(mgLabel1, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel2 = new MgLabel();
		mgLabel2.setText("Purchasing:");
		mgLabel2.setZz_i18n("TaxTypeForm.PurchasingLabel");
		mainPanel.add(mgLabel2, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		purchasingTaxCheckBox = new MgCheckBox();
		purchasingTaxCheckBox.setText("Purchasing tax");
		purchasingTaxCheckBox.setZz_i18n("TaxTypeForm.PurchasingCheckBox");
		mainPanel.add(purchasingTaxCheckBox, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
		sellingTaxCheckBox = new MgCheckBox();
		sellingTaxCheckBox.setText("Selling tax");
		sellingTaxCheckBox.setZz_i18n("TaxTypeForm.SellingCheckBox");
		mainPanel.add(sellingTaxCheckBox, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
		final MgLabel mgLabel3 = new MgLabel();
		mgLabel3.setText("Description:");
		mgLabel3.setZz_i18n("CodeNameDescriptionPanel.DescriptionLabel");
		mainPanel.add(mgLabel3, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel4 = new MgLabel();
		mgLabel4.setText("Name:");
		mgLabel4.setZz_i18n("CodeNameDescriptionPanel.NameLabel");
		mainPanel.add(mgLabel4, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final JPanel panel1 = new JPanel();
		panel1.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
		mainPanel.add(panel1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		nameTextField = new MgTextField();
		panel1.add(nameTextField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
		final MgLabel mgLabel5 = new MgLabel();
		mgLabel5.setText("Code:");
		mgLabel5.setZz_i18n("CodeNameDescriptionPanel.CodeLabel");
		panel1.add(mgLabel5, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		codeTextField = new MgTextField();
		codeTextField.setColumns(10);
		panel1.add(codeTextField, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		descriptionScrollPane = new JScrollPane();
		mainPanel.add(descriptionScrollPane, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(300, -1), null, 0, false));
		descriptionTextArea = new MgTextArea();
		descriptionTextArea.setColumns(0);
		descriptionTextArea.setLineWrap(true);
		descriptionTextArea.setRows(2);
		descriptionTextArea.setWrapStyleWord(true);
		descriptionScrollPane.setViewportView(descriptionTextArea);
		final MgLabel mgLabel6 = new MgLabel();
		mgLabel6.setText("Rate:");
		mgLabel6.setZz_i18n("TaxTypeForm.RateLabel");
		mainPanel.add(mgLabel6, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		rateDecimalField = new JPercentageField();
		rateDecimalField.setMaxNumberOfFractionDigits(2);
		rateDecimalField.setMaxNumberOfStoredFractionDigits(2);
		rateDecimalField.setText(" %");
		mainPanel.add(rateDecimalField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final JPanel panel2 = new JPanel();
		panel2.setLayout(new GridLayoutManager(1, 5, new Insets(0, 0, 0, 0), -1, -1));
		mainPanel.add(panel2, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		subTaxType1ComboBox = new TaxTypeComboBox();
		panel2.add(subTaxType1ComboBox, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		subTaxType2ComboBox = new TaxTypeComboBox();
		panel2.add(subTaxType2ComboBox, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel7 = new MgLabel();
		mgLabel7.setText("and");
		mgLabel7.setZz_i18n("TaxTypeForm.AndLabel");
		panel2.add(mgLabel7, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		taxTypeGroupComboBox = new MgEnumComboBox<TaxTypeGroup>();
		panel2.add(taxTypeGroupComboBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel8 = new MgLabel();
		mgLabel8.setText("of");
		mgLabel8.setZz_i18n("TaxTypeForm.OfLabel");
		panel2.add(mgLabel8, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel9 = new MgLabel();
		mgLabel9.setText("Type:");
		mgLabel9.setZz_i18n("TaxTypeForm.TypeLabel");
		mainPanel.add(mgLabel9, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		mgLabel3.setLabelFor(descriptionTextArea);
		mgLabel4.setLabelFor(nameTextField);
		mgLabel5.setLabelFor(codeTextField);
		mgLabel6.setLabelFor(rateDecimalField);
		mgLabel7.setLabelFor(subTaxType2ComboBox);
		mgLabel8.setLabelFor(subTaxType1ComboBox);
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}

}
