package si.quasara.blagajna.inventory.gui.mealplanner;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.common.gui.OrganizationUnitMultiComboBox;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.MealPlan;
import si.quasara.blagajna.inventory.data.MealPlanLine;
import si.quasara.blagajna.inventory.gui.InventoryComboBox;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;

/**
 * Edit form for {@link MealPlan}. It allows user
 * to define {@link MealPlanLine}s.
 *
 */

public class MealPlanEditForm extends ObjectAbstractEditForm<MealPlan> {
    private JDateChooser plannedDateField;
    private JPanel mainPanel;
    private MgTextArea descriptionTextArea;
    private OrganizationUnitMultiComboBox orgUnitMultiComboBox;
    private MgLabel organizationUnitLabel;
    private JPanel mealLinesTablePanel;
    private InventoryComboBox inventoryComboBox;
    private MealPlanLinesTable mealPlanLinesTable;
    private MgButton consumptionButton;

    public MealPlanEditForm() {
        super(I18n.i18n("MealPlanEditForm.Title", "Meal plan edit form"));
        setupUI();
        add(mainPanel);
        orgUnitMultiComboBox.setReturnEmptyCollectionWhenAllItemsSelected(false);
        if (!inventoryComboBox.isVisible() && !inventoryComboBox.getAllItems().isEmpty()){
            inventoryComboBox.setDefaultSelectedItem(inventoryComboBox.getAllItems().iterator().next());
        }
        mealPlanLinesTable = new MealPlanLinesTable(this);
        mealLinesTablePanel.add(mealPlanLinesTable, BorderLayout.CENTER);
        mealLinesTablePanel.setBorder(new TitledBorder(I18n.i18n("MealPlanEditForm.MealLinesScrollPane.Title", "Meal lines")));

        consumptionButton = new MgButton(new SuperTableAction(ActionGroup.VIEW,
                I18n.actionI18n("MealPlanEditForm.Consumption", "C&onsumption", "control O", "Consumption"), true,
                false, false) {
            @Override
            public void performAction(ActionEvent e) {
                MealPlannerConsumptionForm consumptionForm = new MealPlannerConsumptionForm(
                        MealPlanEditForm.this.session, MealPlanEditForm.this.data);

                final MgDialog dialog = new MgDialog(MealPlanEditForm.this,
                        I18n.i18n("MealPlannerConsumptionForm.Title", "Meal planner consumption form"), true,
                        consumptionForm);
                dialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);
                consumptionForm.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if ("PlanClosed".equals(e.getActionCommand()) || "PlanOpened".equals(e.getActionCommand())) {
                            dialog.dispose();
                        }
                    }
                });
                dialog.pack();
                dialog.setVisible(true);

                MealPlanEditForm.this.updateForm(false);
            }
        });
    }

    @Override
    public void addAdditionalButtons(JPanel leftPanel, JPanel rightPanel) {
        super.addAdditionalButtons(leftPanel, rightPanel);
        leftPanel.add(consumptionButton);
    }

    @Override
    protected void updateForm(boolean isClone) {
        boolean closed = data != null && !isClone && data.isClosed();
        consumptionButton.setEnabled(!isClone && data != null);
        if (data == null) {
            plannedDateField.setDate(DateUtils.getNextDay(DateUtils.today()));
            mealPlanLinesTable.updateTable(new ArrayList<MealPlanLine>());
        } else {
            descriptionTextArea.setText(data.getDescription());
            orgUnitMultiComboBox.setSelectedEntities(data.getOrganizationUnits());
            inventoryComboBox.setSelectedItem(data.getInventory());
            if (isClone) {
                List<MealPlanLine> lines = new ArrayList<MealPlanLine>();
                for (MealPlanLine line : data.getLines()) {
                    lines.add(new MealPlanLine(line.getDescription(), line.getProductType(), line.getQuantity()));
                }
                mealPlanLinesTable.updateTable(lines);
                plannedDateField.setDate(DateUtils.getNextDay(DateUtils.today()));
                data = null;
            } else {
                mealPlanLinesTable.updateTable(data.getLines());
                plannedDateField.setDate(data.getDate());
            }
        }

        plannedDateField.setEditable(!closed);
        orgUnitMultiComboBox.setEnabled(!closed);
        inventoryComboBox.setEnabled(!closed);
        mealPlanLinesTable.setMealPlanClosed(closed);
    }

    @Override
    protected void updateData() {
        if (plannedDateField.getDate() == null) {
            throw new ValidationException(I18n.i18n("MealPlanEditForm.plannedDateEmpty", "Planned date is mandatory field!"));
        }
        if (orgUnitMultiComboBox.isVisible() && orgUnitMultiComboBox.getSelectedObjects().length == 0) {
            throw new ValidationException(I18n.i18n("MealPlanEditForm.orgUnitEmpty", "Organization unit is mandatory field!"));
        }
        if (inventoryComboBox.getInventory() == null) {
            throw new ValidationException(I18n.i18n("MealPlanEditForm.inventoryEmpty", "Inventory is mandatory field!"));
        }
        if (!MealPlan.checkIfUnique(session, plannedDateField.getDate(), (Inventory) inventoryComboBox.getSelectedItem(), data)) {
            throw new ValidationException(I18n.i18n("MealPlanEditForm.nonUnique", "Meal plan for selected organizatio unit, inventory and planned on selected date already exists!"));
        }

        Transaction tx = session.beginTransaction();
        if (data == null) data = new MealPlan(descriptionTextArea.getText(), plannedDateField.getDate(),
                (Inventory) inventoryComboBox.getSelectedItem());
        else {
            data.setDate(plannedDateField.getDate());
            data.setDescription(descriptionTextArea.getText());
            data.setInventory((Inventory) inventoryComboBox.getSelectedItem());
        }

        data.getOrganizationUnits().clear();
        data.getOrganizationUnits().addAll(orgUnitMultiComboBox.isVisible() ?
                orgUnitMultiComboBox.getSelectedOrganizationUnits() : orgUnitMultiComboBox.getAllOrganizationUnits());

        mealPlanLinesTable.updateData(data);
        data.save(session);
        tx.commit();
    }

    @Override
    public boolean isModified() {
        if (data == null) {
            return plannedDateField.isEntered()
                    || descriptionTextArea.isEntered()
                    || orgUnitMultiComboBox.getSelectedObjects().length != 0
                    || inventoryComboBox.isModified()
                    || mealPlanLinesTable.isModified();
        } else {
            return ObjectUtils.isDifferent(plannedDateField.getDate(), data.getDate())
                    || ObjectUtils.isDifferent(descriptionTextArea.getText(), data.getDescription())
                    || ObjectUtils.isDifferent(
                    new HashSet<Party>(orgUnitMultiComboBox.getSelectedOrganizationUnits()),
                    data.getOrganizationUnits())
                    || ObjectUtils.isDifferent(inventoryComboBox.getSelectedItem(), data.getInventory())
                    || mealPlanLinesTable.isModified();
        }
    }


    public String getDescription() {
        return descriptionTextArea.getText();
    }

    public Date getPlannedDate() {
        return plannedDateField.getDate();
    }

    public String getInventoryName() {
        return ((Inventory) inventoryComboBox.getSelectedItem()).getName();
    }

    public Set<Party> getOrganizationUnits() {
        return new HashSet<Party>(orgUnitMultiComboBox.getSelectedOrganizationUnits());
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void setupUI() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(5, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel _label1 = new MgLabel();
        _label1.setText("Planned date:");
        _label1.setZz_i18n("MealPlanEditForm.PlannedDateLabel");
        mainPanel.add(_label1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(67, 23), null, 0, false));
        plannedDateField = new JDateChooser();
        plannedDateField.setExcessiveDateOffsetWarningEnabled(true);
        mainPanel.add(plannedDateField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        organizationUnitLabel = new MgLabel();
        organizationUnitLabel.setText("Organization unit:");
        organizationUnitLabel.setZz_i18n("MealPlanEditForm.OrganizationUnitLabel");
        mainPanel.add(organizationUnitLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JScrollPane _scrollPane1 = new JScrollPane();
        mainPanel.add(_scrollPane1, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        descriptionTextArea = new MgTextArea();
        descriptionTextArea.setLineWrap(true);
        descriptionTextArea.setRows(2);
        _scrollPane1.setViewportView(descriptionTextArea);
        final MgLabel _label2 = new MgLabel();
        _label2.setText("Description:");
        _label2.setZz_i18n("MealPlanEditForm.DesceriptionLabel");
        mainPanel.add(_label2, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mealLinesTablePanel = new JPanel();
        mealLinesTablePanel.setLayout(new BorderLayout(0, 0));
        mainPanel.add(mealLinesTablePanel, new GridConstraints(4, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final MgLabel _label3 = new MgLabel();
        _label3.setText("Inventory:");
        _label3.setZz_i18n("MealPlanEditForm.InventoryLabel");
        mainPanel.add(_label3, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        inventoryComboBox = new InventoryComboBox();
        mainPanel.add(inventoryComboBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        orgUnitMultiComboBox = new OrganizationUnitMultiComboBox();
        mainPanel.add(orgUnitMultiComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        _label1.setLabelFor(plannedDateField);
        organizationUnitLabel.setLabelFor(orgUnitMultiComboBox);
        _label2.setLabelFor(descriptionTextArea);
        _label3.setLabelFor(inventoryComboBox);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
