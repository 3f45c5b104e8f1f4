/*
 * Edit form for an Inventory. Its top grid binds name, type, group and organization unit by
 * property name, and its centre holds a DepartmentsForm for the shown record. setDataAndUpdateForm
 * is the entry for each record: a null record becomes a new Inventory in the current organization
 * unit, the base class takes it, and a fresh DepartmentsForm replaces any earlier one. The
 * departments panel is visible only when getData() is persistent in Hibernate, so a new, unsaved
 * inventory shows just the top grid.
 */
package si.quasara.blagajna.inventory.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.gui.AutoBindingObjectAbstractEditForm;
import si.quasara.blagajna.common.gui.OrganizationUnitComboBox;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.InventoryType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.gui.mgwidget.MgEnumComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Edits an inventory (warehouse): name, type, group and organization unit, and its departments.
 */
public class InventoryForm extends AutoBindingObjectAbstractEditForm<Inventory> {
    private JPanel mainPanel;
    private MgTextField nameTextField;
    private MgEnumComboBox<InventoryType> inventoryTypeComboBox;
    private InventoryGroupComboBox groupComboBox;
    private OrganizationUnitComboBox organizationUnitComboBox;
    private DepartmentsForm departmentsForm;

    public InventoryForm() {
        super(Inventory.class);
        $$$setupUI$$$();
        // The combo box exists only after $$$setupUI$$$, so its enum class can be set only after
        // that call.
        inventoryTypeComboBox.setEnumClass(InventoryType.class);
        // NORTH keeps the grid at its preferred height along the top, and CENTER is left for the
        // departments panel that is added per record.
        add(mainPanel, BorderLayout.NORTH);
    }

    @Override
    public void setDataAndUpdateForm(Inventory tableData, boolean isClone) {
        // A null record stands for a new inventory, so it is given the current organization unit
        // as its starting value.
        if (tableData == null) {
            tableData = new Inventory();
            tableData.setOrganizationUnit(Party.currentOrganizationUnit());
        }
        // This must come before the departments step, because that step reads getData() as the
        // base class has just set it; isClone is passed on unchanged.
        super.setDataAndUpdateForm(tableData, isClone);
        // A department needs its inventory saved, so the departments show once the inventory is.
        if (departmentsForm != null) {
            // BorderLayout lays out only the newest CENTER child, but an old one would remain in
            // the container, so the previous panel is removed first and only one is kept.
            remove(departmentsForm);
        }
        // Built from getData(), the record as the base class now holds it, and not from the
        // tableData argument.
        departmentsForm = new DepartmentsForm(getData());
        // Example: a fresh Inventory from the null branch is not persistent, so the panel stays
        // hidden; an inventory loaded from the database is shown. The null check covers a
        // getData() that returns nothing.
        departmentsForm.setVisible(getData() != null && HibernateUtils.isPersistent(getData()));
        add(departmentsForm, BorderLayout.CENTER);
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Four rows by two columns, with one label and one input per row.
        mainPanel.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel nameLabel = new MgLabel();
        nameLabel.setText("Name:");
        mainPanel.add(nameLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        nameTextField = new MgTextField();
        nameTextField.setBoundProperty("name");
        mainPanel.add(nameTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(200, -1), null, 0, false));
        final MgLabel typeLabel = new MgLabel();
        typeLabel.setText("Type:");
        typeLabel.setZz_i18n("Inventory.InventoryTypeColumn");
        mainPanel.add(typeLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        inventoryTypeComboBox = new MgEnumComboBox<InventoryType>();
        inventoryTypeComboBox.setBoundProperty("inventoryType");
        // The combo boxes may grow into their cell but, unlike the name field, do not claim spare
        // width.
        mainPanel.add(inventoryTypeComboBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel groupLabel = new MgLabel();
        groupLabel.setText("Group:");
        groupLabel.setZz_i18n("Inventory.InventoryGroupColumn");
        mainPanel.add(groupLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        groupComboBox = new InventoryGroupComboBox();
        // This combo box reads its groups from the database in its own constructor, so a group
        // added later appears only in a newly built form.
        groupComboBox.setBoundProperty("group");
        mainPanel.add(groupComboBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel organizationUnitLabel = new MgLabel();
        organizationUnitLabel.setText("Organization Unit:");
        organizationUnitLabel.setZz_i18n("Inventory.OrganizationUnitColumn");
        mainPanel.add(organizationUnitLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        organizationUnitComboBox = new OrganizationUnitComboBox();
        organizationUnitComboBox.setBoundProperty("organizationUnit");
        mainPanel.add(organizationUnitComboBox, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        nameLabel.setLabelFor(nameTextField);
        typeLabel.setLabelFor(inventoryTypeComboBox);
        groupLabel.setLabelFor(groupComboBox);
        organizationUnitLabel.setLabelFor(organizationUnitComboBox);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Returns only the top grid, not the departments panel in CENTER.
        return mainPanel;
    }
}
