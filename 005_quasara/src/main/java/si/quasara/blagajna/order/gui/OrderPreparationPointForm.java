package si.quasara.blagajna.order.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.common.gui.OrganizationUnitComboBox;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.order.data.OrderPreparationPoint;
import si.quasara.blagajna.party.PartyUtils;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.FieldValidationException;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.util.ObjectUtils;

public class OrderPreparationPointForm extends ObjectAbstractEditForm<OrderPreparationPoint> {
    private JPanel mainPanel;
    private MgTextField nameTextField;
    private MgTextArea descriptionTextArea;
    private OrganizationUnitComboBox orgUnitComboBox;
    private MgComboBox inventoryComboBox;
    private MgCheckBox enabledMgCheckBox;

    public OrderPreparationPointForm() {
        super(I18n.i18n("OrderPreparationPointTypeForm.Title", "Order preparation point"));
        $$$setupUI$$$();
        add(mainPanel);

        inventoryComboBox.setRenderer(MgListCellRenderer.createNameRenderer(
                I18n.i18n("OrderPreparationPointForm.NullInventoryLabel", "-- As set on workstation --")));
        orgUnitComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                updateInventoriesComboBox(data == null ? null : data.getInventory());
            }
        });
        enabledMgCheckBox.setPrivilege(Privilege.DISABLE_ORDER_PREPARATION_POINTS);
        enabledMgCheckBox.setVisible(!GlobalSettings.getInstance().isTogglingOrderPrintersInPos());
    }

    private void updateInventoriesComboBox(Inventory selectedInventory) {
        inventoryComboBox.removeAllItems();
        Party orgUnit = orgUnitComboBox.getOrganizationUnit();
        if (orgUnit == null) {
            inventoryComboBox.addItem(null);
        } else {
            inventoryComboBox.addItem(null);
            inventoryComboBox.addItems(orgUnit.getInventories());
            Party parentOrgUnit = PartyUtils.findParentUnit(orgUnit);
            if (parentOrgUnit != null && !parentOrgUnit.equals(orgUnit)) {
                inventoryComboBox.addItems(parentOrgUnit.getInventories());
            }
        }

        if (selectedInventory != null) {
            inventoryComboBox.setSelectedItem(selectedInventory);
        }
    }

    @Override
    protected void updateForm(boolean isClone) {
        if (data != null) {
            nameTextField.setText(data.getName());
            orgUnitComboBox.setOrganizationUnit(data.getOrganizationUnit());
            descriptionTextArea.setText(data.getDescription());
            enabledMgCheckBox.setSelected(data.isEnabled());
        }

        updateInventoriesComboBox(data == null ? null : data.getInventory());
    }

    @Override
    protected void updateData() {
        String name = nameTextField.getText();
        String description = descriptionTextArea.getText();
        Party orgUnit = orgUnitComboBox.getOrganizationUnit();
        if (orgUnit == null) {
            throw new FieldValidationException(
                    I18n.i18n("OrderPreparationPointTypeForm.OrgUnitNotSet", "An organization unit needs to be selected!"),
                    orgUnitComboBox);
        }
        Transaction tx = session.beginTransaction();
        if (data == null) {
            data = new OrderPreparationPoint(name, description, orgUnit);
        } else {
            data.setName(name);
            data.setDescription(description);
            data.setOrganizationUnit(orgUnit);
        }
        data.setInventory((Inventory)inventoryComboBox.getSelectedItem());
        data.setEnabled(enabledMgCheckBox.isSelected());

        data.save(session);
        tx.commit();
    }

    @Override
    public boolean isModified() {
        if (data == null) {
            return nameTextField.isEntered() || descriptionTextArea.isEntered() || orgUnitComboBox.isModified() ||
                    inventoryComboBox.isModified() || enabledMgCheckBox.isEntered();
        } else {
            return ObjectUtils.isDifferent(nameTextField.getText(), data.getName()) ||
                   ObjectUtils.isDifferent(descriptionTextArea.getText(), data.getDescription()) ||
                   ObjectUtils.isDifferent(orgUnitComboBox.getOrganizationUnit(), data.getOrganizationUnit()) ||
                   ObjectUtils.isDifferent(enabledMgCheckBox.isSelected(), data.isEnabled()) ||
                   ObjectUtils.isDifferent(inventoryComboBox.getSelectedItem(), data.getInventory());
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
        mainPanel.setLayout(new GridLayoutManager(5, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Name:");
        mgLabel1.setZz_i18n("OrderPreparationPointForm.NameLabel");
        mainPanel.add(mgLabel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Description:");
        mgLabel2.setZz_i18n("OrderPreparationPointForm.DescriptionLabel");
        mainPanel.add(mgLabel2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null,
                null, null, 0, false));
        final JScrollPane scrollPane1 = new JScrollPane();
        mainPanel.add(scrollPane1, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW,
                null, null, null, 0, false));
        descriptionTextArea = new MgTextArea();
        descriptionTextArea.setColumns(30);
        descriptionTextArea.setRows(3);
        scrollPane1.setViewportView(descriptionTextArea);
        nameTextField = new MgTextField();
        nameTextField.setColumns(30);
        mainPanel.add(nameTextField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Organization unit:");
        mgLabel3.setZz_i18n("OrderPreparationPointForm.OrgUnitLabel");
        mainPanel.add(mgLabel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        orgUnitComboBox = new OrganizationUnitComboBox();
        mainPanel.add(orgUnitComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED,
                null, null, null, 0, false));
        final MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("Inventory:");
        mgLabel4.setZz_i18n("OrderPreparationPointForm.InventoryLabel");
        mainPanel.add(mgLabel4, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        inventoryComboBox = new MgComboBox();
        mainPanel.add(inventoryComboBox, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED,
                null, null, null, 0, false));
        enabledMgCheckBox = new MgCheckBox();
        enabledMgCheckBox.setSelectedDefault(true);
        enabledMgCheckBox.setText("enabled");
        enabledMgCheckBox.setZz_i18n("OrderPreparationPointForm.EnabledLabel");
        mainPanel.add(enabledMgCheckBox, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mgLabel3.setLabelFor(orgUnitComboBox);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

}
