package si.quasara.blagajna.product.catalog.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.AbstractPartialEditForm;
import si.quasara.blagajna.common.gui.SalesButtonField;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.util.ObjectUtils;

public class CatalogCategoryBasicsForm extends AbstractPartialEditForm<CatalogCategory> {
    private JPanel mainPanel;
    private MgLabel selectedShortcutLabel;
    private MgLabel quickButtonLabel;
    private MgButton selectGlobalQuickButton;
    private MgTextField codeField;
    private MgTextArea descriptionTextArea;
    private MgLabel codeLabel;
    private MgCheckBox isProductTypeRemovedFromSellingCheckBox;
    private SalesButtonField salesButtonField;
    private MgTextField nameField;

    public CatalogCategoryBasicsForm() {
        super(I18n.i18n("CatalogCategoryBasicsForm.Title", "Catalog category basics"));
        $$$setupUI$$$();

        add(mainPanel);

        MgWidgetUtils.registerTextCopier(nameField, salesButtonField);

        quickButtonLabel.setVisible(false);
        selectGlobalQuickButton.setVisible(false);
        selectedShortcutLabel.setVisible(false);

        selectGlobalQuickButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AddShortcutWizardForm addShortcutWizardForm = new AddShortcutWizardForm();
                MgDialog dialog = MgWidgetUtils.createDialog(mainPanel, I18n.i18n("Catalog.Price.AddShortcutWizardForm.Title", "Rule Add Wizard"), true, addShortcutWizardForm);
                dialog.setVisible(true);
            }
        });

        isProductTypeRemovedFromSellingCheckBox.setPrivilege(Privilege.REMOVE_PRODUCTS_FROM_SALES);
        isProductTypeRemovedFromSellingCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                if (isProductTypeRemovedFromSellingCheckBox.isSelected()) {
                    MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
                            CatalogCategoryBasicsForm.this, I18n.i18n("CatalogCategoryBasicsForm.RemoveFromSellingText",
                            "Are you sure you want to remove this catalg category from selling?"), I18n.i18n("CatalogCategoryBasicsForm.RemoveFromSellingTitle",
                            "Remove from selling"), MgOptionPane.OptionType.YES_NO_OPTION, MgOptionPane.MessageType.QUESTION_MESSAGE, false);
                    if (answer == MgOptionPaneAnswer.NO) {
                        isProductTypeRemovedFromSellingCheckBox.setSelected(false);
                    }
                }
            }
        });

    }

    @Override
    public void updateForm(CatalogCategory data, boolean isClone) {
        if (data == null) {
            isProductTypeRemovedFromSellingCheckBox.setSelected(false);
        } else {
            this.codeField.setText(data.getCode());
            this.nameField.setText(data.getName());
            this.salesButtonField.setText(data.getButtonText());
            this.isProductTypeRemovedFromSellingCheckBox.setSelected(!data.isActive());
            this.descriptionTextArea.setText(data.getDescription());
            Color nullColor = data.getParentCategory() == null ? null : data.getParentCategory().getDisplayColor(true);
            if (nullColor == null) {
                nullColor = AdvantikConstants.NULL_COLOR;
            }
            this.salesButtonField.setNullColor(nullColor);
            this.salesButtonField.setButtonColor(data.getDisplayColor());
        }
    }

    /**
     * Data can be null.
     */
    @Override
    public CatalogCategory updateData(Session session, CatalogCategory data) {
        // if data is null then it was never saved into database and never set as
        // saved so there is no risk of losing data, we only have to create a new
        // instance every time updateData is called.

        String code = codeField.getText();
        String name = nameField.getText();

        if (data == null) {
            data = new CatalogCategory(code, name);
        } else {
            data.setCode(code);
            data.setName(name);
        }

        data.setButtonText(salesButtonField.getText());
        data.setDescription(descriptionTextArea.getText());
        data.setActive(!isProductTypeRemovedFromSellingCheckBox.isSelected());
        data.setDisplayColor(salesButtonField.getButtonColor() == null ? null : salesButtonField.getButtonColor());

        return data;
    }

    /**
     * data can be null.
     */
    @Override
    public boolean isModified(CatalogCategory data) {
        if (data == null) {
            return codeField.isEntered() ||
                    nameField.isEntered() ||
                    isProductTypeRemovedFromSellingCheckBox.isEntered() ||
                    descriptionTextArea.isEntered() ||
                    (salesButtonField.getText() != null && salesButtonField.getText().length() != 0);
        } else {
            return ObjectUtils.isDifferent(codeField.getText(), data.getCode()) ||
                    ObjectUtils.isDifferent(nameField.getText(), data.getName()) ||
                    ObjectUtils.isDifferent(isProductTypeRemovedFromSellingCheckBox.isSelected(), !data.isActive())||
                    ObjectUtils.isDifferent(descriptionTextArea.getText(), data.getDescription()) ||
                    ObjectUtils.isDifferent(salesButtonField.getText(), data.getButtonText()) ||
                    ObjectUtils.isDifferent(salesButtonField.getButtonColor(), data.getDisplayColor());
        }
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
        mainPanel.setLayout(new GridLayoutManager(5, 4, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Description:");
        mgLabel1.setZz_i18n("CatalogCategoryBasicsForm.DescriptionLabel");
        mainPanel.add(mgLabel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JScrollPane scrollPane1 = new JScrollPane();
        mainPanel.add(scrollPane1, new GridConstraints(1, 1, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(300, -1), null, 0, false));
        descriptionTextArea = new MgTextArea();
        descriptionTextArea.setRows(3);
        scrollPane1.setViewportView(descriptionTextArea);
        quickButtonLabel = new MgLabel();
        quickButtonLabel.setText("QuickButton:");
        quickButtonLabel.setVisible(true);
        quickButtonLabel.setZz_i18n("Catalog.CategoryForm.QuickButtonLabel");
        mainPanel.add(quickButtonLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        selectGlobalQuickButton = new MgButton();
        selectGlobalQuickButton.setActionCommand("selectGlobalQuickButton");
        selectGlobalQuickButton.setLabel("Select");
        selectGlobalQuickButton.setText("Select");
        selectGlobalQuickButton.setVisible(true);
        selectGlobalQuickButton.setZz_i18n("Catalog.CategoryForm.SelectQuickButton");
        panel1.add(selectGlobalQuickButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        selectedShortcutLabel = new MgLabel();
        selectedShortcutLabel.setText("None");
        selectedShortcutLabel.setVisible(true);
        selectedShortcutLabel.setZz_i18n("Catalog.CategoryForm.QuickButtonIsSetLabel");
        panel1.add(selectedShortcutLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        isProductTypeRemovedFromSellingCheckBox = new MgCheckBox();
        isProductTypeRemovedFromSellingCheckBox.setText("Removed");
        isProductTypeRemovedFromSellingCheckBox.setZz_i18n("Catalog.CatalogCategoryBasicsForm.IsActiveLabel");
        mainPanel.add(isProductTypeRemovedFromSellingCheckBox, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Product is removed from selling:");
        mgLabel2.setZz_i18n("Catalog.CatalogCategoryBasicsForm.CatalogCategoryIsActiveLabel");
        mainPanel.add(mgLabel2, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Name:");
        mgLabel3.setZz_i18n("CatalogCategoryBasicsForm.NameLabel");
        mainPanel.add(mgLabel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        nameField = new MgTextField();
        mainPanel.add(nameField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("Quick button:");
        mgLabel4.setZz_i18n("CatalogCategoryBasicsForm.QuickButtonLabel");
        mainPanel.add(mgLabel4, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        salesButtonField = new SalesButtonField();
        mainPanel.add(salesButtonField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        codeLabel = new MgLabel();
        codeLabel.setText("Code:");
        codeLabel.setZz_i18n("CatalogCategoryBasicsForm.CodeLabel");
        mainPanel.add(codeLabel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        codeField = new MgTextField();
        codeField.setColumns(10);
        mainPanel.add(codeField, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mgLabel4.setLabelFor(salesButtonField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
