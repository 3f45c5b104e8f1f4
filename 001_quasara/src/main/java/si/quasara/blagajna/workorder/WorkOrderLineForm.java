/*
 * Edits one line of a work order in a Swing panel whose fields are tied by property name to a
 * WorkOrderLine through the auto-binding base form. When a product is chosen, its metric goes to
 * the three quantity fields. The price per unit is then recomputed from the product's unit value
 * for the chosen inventory at the current date, and changing the inventory recomputes it too. The
 * owner must call setWorkOrder before setDataAndUpdateForm, which builds a default line for that
 * order when none is passed in. Validation then demands a non-zero price.
 */
package si.quasara.blagajna.workorder;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.gui.AutoBindingObjectAbstractEditForm;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.gui.InventoryComboBox;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.gui.JProductTypeField;
import si.quasara.blagajna.workorder.data.WorkOrder;
import si.quasara.blagajna.workorder.data.WorkOrderLine;
import si.quasara.blagajna.workorder.data.WorkOrderType;
import si.quasara.common.FieldValidationException;
import si.quasara.common.gui.JMoneyField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgQuantityField;
import si.quasara.common.gui.mgwidget.MgTextArea;

public class WorkOrderLineForm extends AutoBindingObjectAbstractEditForm<WorkOrderLine> {
    private MgQuantityField plannedQuantityPerUnitField;
    private MgQuantityField quantityField;
    private JProductTypeField productTypeField;
    private MgTextArea commentTextArea;
    private InventoryComboBox inventoryComboBox;
    private JPanel mainPanel;
    private JMoneyField pricePerUnitField;
    private MgQuantityField billableQuantityField;

    /**
     * Order that new lines are built for; stays null until setWorkOrder is called.
     */
    private WorkOrder workOrder;

    /**
     * The layout is built first because the listeners below are attached to fields that exist only
     * after the layout method has created them.
     */
    public WorkOrderLineForm() {
        super(WorkOrderLine.class);
        $$$setupUI$$$();
        add(mainPanel);
        setSaveEntityAndCommitTransaction(false);

        productTypeField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only the product-selected command changes the metric and the price; every other
                // action command from the product field is ignored.
                if (!"ProductTypeSelected".equals(e.getActionCommand()))
                    return;

                ProductType productType = productTypeField.getProductType(session);
                // With no product the metric becomes null, which clears the unit on all three
                // quantity fields at once.
                Metric metric = productType == null ? null : productType.getMetric();
                plannedQuantityPerUnitField.setMetric(metric);
                quantityField.setMetric(metric);
                billableQuantityField.setMetric(metric);

                updatePricePerUnitField();
            }
        });

        inventoryComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // A combo box reports both DESELECTED for the old item and SELECTED for the new
                // one, so reacting only to SELECTED recomputes the price once per change.
                if (e.getStateChange() == ItemEvent.SELECTED)
                    updatePricePerUnitField();
            }
        });
    }

    /**
     * Fills the price with the product's unit value for the chosen inventory as of now, or clears
     * it when either the product or the inventory is missing; a price typed by hand is overwritten
     * each time this runs.
     */
    private void updatePricePerUnitField() {
        ProductType productType = productTypeField.getProductType(session);
        Inventory inventory = inventoryComboBox.getInventory();
        pricePerUnitField.setMoney(productType == null || inventory == null
                ? null : productType.getUnitValue(inventory, new Date()));
    }

    /**
     * A default line for the current work order is built on every call but used only when
     * tableData is null. Its inventory keeps whatever the combo already shows and falls back to
     * the order's output inventory only when nothing is chosen, so workOrder must be set first or
     * an empty combo leads to a NullPointerException.
     */
    @Override
    public void setDataAndUpdateForm(WorkOrderLine tableData, boolean isClone) {
        WorkOrderLine workOrderLine = new WorkOrderLine(workOrder);
        workOrderLine.setInventory(inventoryComboBox.getInventory() == null
                ? workOrder.getOutputInventory() : inventoryComboBox.getInventory());

        super.setDataAndUpdateForm(tableData == null ? workOrderLine : tableData, isClone);
    }

    @Override
    protected void validateForm() {
        // Base checks run first, so their errors are thrown before the price check is reached.
        super.validateForm();

        // Only a null or zero price is rejected, and the exception carries the price field along
        // with the message.
        if (pricePerUnitField.getMoney() == null || pricePerUnitField.getMoney().isZero())
            throw new FieldValidationException(I18n.i18n("WorkOrderLineForm.PricePerUnitRequired", "Please enter price per unit!"), pricePerUnitField);
    }

    /**
     * Must be called before setDataAndUpdateForm is given a null line, because the default line
     * and its fallback inventory come from this order.
     */
    public void setWorkOrder(WorkOrder workOrder) {
        this.workOrder = workOrder;
    }

    public void setOrganizationUnit(Party organizationUnit) {
        inventoryComboBox.setOrganizationUnit(organizationUnit);
    }

    public void setWorkOrderType(WorkOrderType workOrderType) {
        // Planned quantity per unit is shown only for PRODUCTION orders; any other type, or null,
        // hides the field.
        plannedQuantityPerUnitField.setVisible(workOrderType == WorkOrderType.PRODUCTION);
    }

    /**
     * Lays out eight rows in two columns: product, planned quantity per unit, actual quantity,
     * billable quantity, price per unit, inventory and comment, with a spacer in the last row.
     * Each setBoundProperty name ties a field to the WorkOrderLine property of that name for the
     * auto-binding base form.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(8, 2, new Insets(0, 0, 0, 0), -1, -1));
        Spacer spacer1 = new Spacer();
        mainPanel.add(spacer1, new GridConstraints(7, 0, 1, 1, 0, 2, 1, 4, null, null, null, 0, false));
        MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Product:");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        productTypeField = new JProductTypeField();
        productTypeField.setBoundProperty("productType");
        mainPanel.add(productTypeField, new GridConstraints(0, 1, 1, 1, 0, 1, 3, 3, null, null, null, 0, false));
        MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Comment:");
        mainPanel.add(mgLabel2, new GridConstraints(6, 0, 1, 1, 9, 0, 0, 0, null, null, null, 0, false));
        // The comment area sits inside a scroll pane, so text longer than its three visible rows
        // scrolls instead of growing the form.
        JScrollPane scrollPane1 = new JScrollPane();
        mainPanel.add(scrollPane1, new GridConstraints(6, 1, 1, 1, 0, 3, 5, 2, null, null, null, 0, false));
        commentTextArea = new MgTextArea();
        commentTextArea.setBoundProperty("comment");
        commentTextArea.setRows(3);
        scrollPane1.setViewportView(commentTextArea);
        MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Inventory:");
        mainPanel.add(mgLabel3, new GridConstraints(5, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        inventoryComboBox = new InventoryComboBox();
        inventoryComboBox.setBoundProperty("inventory");
        mainPanel.add(inventoryComboBox, new GridConstraints(5, 1, 1, 1, 8, 0, 2, 0, null, null, null, 0, false));
        MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("Planned quantity per unit:");
        mainPanel.add(mgLabel4, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        MgLabel mgLabel5 = new MgLabel();
        mgLabel5.setText("Actual quantity:");
        mainPanel.add(mgLabel5, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        MgLabel mgLabel6 = new MgLabel();
        mgLabel6.setText("Price per unit:");
        mainPanel.add(mgLabel6, new GridConstraints(4, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        pricePerUnitField = new JMoneyField();
        pricePerUnitField.setBoundProperty("pricePerUnit");
        mainPanel.add(pricePerUnitField, new GridConstraints(4, 1, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        plannedQuantityPerUnitField = new MgQuantityField();
        plannedQuantityPerUnitField.setBoundProperty("plannedQuantityPerUnit");
        plannedQuantityPerUnitField.setBoundPropertyTypeIsQuantity(false);
        plannedQuantityPerUnitField.setColumns(6);
        mainPanel.add(plannedQuantityPerUnitField,
                new GridConstraints(1, 1, 1, 1, 8, 0, 4, 0, null, null, null, 0, false));
        quantityField = new MgQuantityField();
        quantityField.setBoundProperty("quantity");
        quantityField.setBoundPropertyTypeIsQuantity(false);
        quantityField.setColumns(6);
        mainPanel.add(quantityField, new GridConstraints(2, 1, 1, 1, 8, 0, 4, 0, null, null, null, 0, false));
        MgLabel mgLabel7 = new MgLabel();
        mgLabel7.setText("Billable quantity:");
        mainPanel.add(mgLabel7, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        billableQuantityField = new MgQuantityField();
        billableQuantityField.setBoundProperty("billableQuantity");
        billableQuantityField.setBoundPropertyTypeIsQuantity(false);
        billableQuantityField.setColumns(6);
        mainPanel.add(billableQuantityField, new GridConstraints(3, 1, 1, 1, 8, 0, 4, 0, null, null, null, 0, false));
        mgLabel1.setLabelFor(productTypeField);
        mgLabel2.setLabelFor(commentTextArea);
        mgLabel3.setLabelFor(inventoryComboBox);
        mgLabel4.setLabelFor(plannedQuantityPerUnitField);
        mgLabel5.setLabelFor(quantityField);
        mgLabel6.setLabelFor(pricePerUnitField);
        mgLabel7.setLabelFor(billableQuantityField);
    }

    /**
     * Returns the same panel that the constructor adds to this form.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
