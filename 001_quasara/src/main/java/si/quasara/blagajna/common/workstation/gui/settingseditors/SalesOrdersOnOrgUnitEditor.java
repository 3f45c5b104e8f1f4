/*
 * Builds a Swing panel of five sales order settings inputs and presents them as one value split
 * into numbered positions. Four checkboxes and one enum combo box are laid out, collected into a
 * list whose index is the position, and handed to the inherited addForwardingListeners.
 * getPartialData and setPartialData reach one input by index, while getData and setData give the
 * whole value to PartialGuiFieldHelper along with the list size. The combo's enum class is set
 * only after $$$setupUI$$$ has created the combo.
 */
package si.quasara.blagajna.common.workstation.gui.settingseditors;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.workstation.data.CustomerEntryInPosOption;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgEnumComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;

/**
 * Sales order settings. The positions follow the property names that the settings form
 * passes:
 * 0 useDeliveryReceiverOnSalesOrderLine, 1 useDeliveryInstructionsOnSalesOrderLine,
 * 2 usePaymentReceiverOnSalesOrders, 3 useOrderInitiatorOnSalesOrders, 4 customerEntryInPosOption.
 */
public class SalesOrdersOnOrgUnitEditor extends JPartialGuiFieldsPanel implements PartialGuiField {

    /**
     * Root panel built by $$$setupUI$$$ and added by the constructor to this component's
     * BorderLayout centre.
     */
    private JPanel mainPanel;
    private MgCheckBox useDeliveryReceiverOnSalesOrderLineCheckBox;
    private MgCheckBox useDeliveryInstructionsOnSalesOrderLineCheckBox;
    private MgCheckBox usePaymentReceiverOnSalesOrdersCheckBox;
    private MgCheckBox useOrderInitiatorOnSalesOrdersCheckBox;
    /**
     * Combo typed to CustomerEntryInPosOption. The constructor passes the enum class to it
     * separately, so the generic type by itself does not configure it.
     */
    private MgEnumComboBox<CustomerEntryInPosOption> customerEntryInPosOptionComboBox;

    /**
     * Inputs in position order: index i is position i. The list order must match the class
     * comment, and the grid rows follow the same order.
     */
    private List<? extends GuiField> components;

    public SalesOrdersOnOrgUnitEditor() {
        // Runs first because it creates all five inputs that the following lines use.
        $$$setupUI$$$();
        setLayout(new BorderLayout());
        add(mainPanel);
        // Needs the combo that $$$setupUI$$$ has just created. Calling setEnumClass before that
        // step would hit a null field.
        customerEntryInPosOptionComboBox.setEnumClass(CustomerEntryInPosOption.class);
        // Fixed-size list of five. A new setting needs a field inserted here at the index equal to
        // its position.
        components = Arrays.asList(useDeliveryReceiverOnSalesOrderLineCheckBox, useDeliveryInstructionsOnSalesOrderLineCheckBox, usePaymentReceiverOnSalesOrdersCheckBox, useOrderInitiatorOnSalesOrdersCheckBox, customerEntryInPosOptionComboBox);
        addForwardingListeners(components);
    }

    @Override
    public Object getPartialData(int position) {
        // Reads one input by index. Positions outside 0..4 make the list throw an
        // IndexOutOfBoundsException.
        return components.get(position).getData();
    }

    @Override
    public void setPartialData(Object data, int position) {
        // Writes one input by index. The value goes to that input's setData unchanged, so its type
        // must be one the input accepts, for example a CustomerEntryInPosOption at position 4.
        components.get(position).setData(data);
    }

    @Override
    public void setData(Object data) {
        // Gives the helper a count of 5, taken from the list, so the count and the list cannot
        // drift apart.
        PartialGuiFieldHelper.setData(this, data, components.size());
    }

    @Override
    public Object getData() {
        return PartialGuiFieldHelper.getData(this, components.size());
    }

    /**
     * Lays out a 5-row, 2-column grid. The four checkboxes in rows 0 to 3 carry their own text and
     * span both columns, with colSpan 2. Row 4 pairs a fixed-size label with the combo box.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(5, 2, new Insets(0, 0, 0, 0), -1, -1));
        useDeliveryReceiverOnSalesOrderLineCheckBox = new MgCheckBox();
        useDeliveryReceiverOnSalesOrderLineCheckBox.setText("Use delivery receiver on sales order line");
        useDeliveryReceiverOnSalesOrderLineCheckBox.setZz_i18n("SalesOrdersOnOrgUnitEditor.UseDeliveryReceiverOnSalesOrderLineCheckBox");
        mainPanel.add(useDeliveryReceiverOnSalesOrderLineCheckBox, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        useDeliveryInstructionsOnSalesOrderLineCheckBox = new MgCheckBox();
        useDeliveryInstructionsOnSalesOrderLineCheckBox.setText("Use delivery instructions on sales order line");
        useDeliveryInstructionsOnSalesOrderLineCheckBox.setZz_i18n("SalesOrdersOnOrgUnitEditor.UseDeliveryInstructionsOnSalesOrderLineCheckBox");
        mainPanel.add(useDeliveryInstructionsOnSalesOrderLineCheckBox, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        usePaymentReceiverOnSalesOrdersCheckBox = new MgCheckBox();
        usePaymentReceiverOnSalesOrdersCheckBox.setText("Use payment receiver on sales orders");
        usePaymentReceiverOnSalesOrdersCheckBox.setZz_i18n("SalesOrdersOnOrgUnitEditor.UsePaymentReceiverOnSalesOrdersCheckBox");
        mainPanel.add(usePaymentReceiverOnSalesOrdersCheckBox, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        useOrderInitiatorOnSalesOrdersCheckBox = new MgCheckBox();
        useOrderInitiatorOnSalesOrdersCheckBox.setText("Use order initiator on sales orders");
        useOrderInitiatorOnSalesOrdersCheckBox.setZz_i18n("SalesOrdersOnOrgUnitEditor.UseOrderInitiatorOnSalesOrdersCheckBox");
        mainPanel.add(useOrderInitiatorOnSalesOrdersCheckBox, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel label4 = new MgLabel();
        label4.setText("Customer entry in pos option:");
        label4.setZz_i18n("SalesOrdersOnOrgUnitEditor.CustomerEntryInPosOptionLabel");
        mainPanel.add(label4, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        customerEntryInPosOptionComboBox = new MgEnumComboBox<CustomerEntryInPosOption>();
        // Preferred width 150, with -1 leaving the height to the combo itself.
        mainPanel.add(customerEntryInPosOptionComboBox, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
    }

    /**
     * Returns the same mainPanel instance that the constructor adds to this component.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
