/*
 * Builds a panel of twelve widgets for a workstation's vending machine and pool controller
 * settings and exposes them as one positional field. The constructor lays out the widgets, gives
 * the type combo its enum class, and fixes the widget order in the components list. Every data
 * method works through that list: getPartialData and setPartialData address one widget by index,
 * while getData and setData hand the whole panel to PartialGuiFieldHelper with the list size.
 * Unlike the cash register editor, this one reads nothing from the database while it is built.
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

import si.quasara.blagajna.common.workstation.data.VendingMachineType;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgEnumComboBox;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;

/**
 * The vending machine or pool controller attached to a workstation. The positions follow the property names that the settings form
 * passes:
 * 0 vendingMachineInUse, 1 drinkomaticCreditForWaiter, 2 vendingMachineType, 3 vendingMachineAlias,
 * 4 vendingMachineDaemonHost, 5 vendingMachineDaemonPort, 6 drinkomaticProtocol,
 * 7 vendingMachineIsDaemon, 8 vendingMachinePort, 9 poolControllerEnabled,
 * 10 poolControllerControlLights, 11 vendingMachineProductMask.
 */
public class VendingMachineOnWorkstationEditor extends JPartialGuiFieldsPanel implements PartialGuiField {

    /**
     * Inner grid panel. The constructor adds it to this panel's BorderLayout, and
     * $$$getRootComponent$$$ returns it.
     */
    private JPanel mainPanel;
    private MgCheckBox vendingMachineInUseCheckBox;
    private MgCheckBox drinkomaticCreditForWaiterCheckBox;
    /**
     * This is the only enum combo here. Its enum class is set in the constructor, after
     * $$$setupUI$$$ creates it.
     */
    private MgEnumComboBox<VendingMachineType> vendingMachineTypeComboBox;
    private MgTextField vendingMachineAliasField;
    private MgTextField vendingMachineDaemonHostField;
    /**
     * The daemon port is edited in an integer field, so position 5 holds integer input.
     */
    private MgIntegerField vendingMachineDaemonPortField;
    private MgTextField drinkomaticProtocolField;
    private MgCheckBox vendingMachineIsDaemonCheckBox;
    /**
     * The machine port is a text field, unlike the integer daemon port, so position 8 holds text.
     */
    private MgTextField vendingMachinePortField;
    private MgCheckBox poolControllerEnabledCheckBox;
    private MgCheckBox poolControllerControlLightsCheckBox;
    private MgTextField vendingMachineProductMaskField;

    /**
     * Maps positions to widgets: index i here is property position i. It is fixed at 12 entries by
     * Arrays.asList, and setData and getData pass that size on.
     */
    private List<? extends GuiField> components;

    /**
     * $$$setupUI$$$ must run first, because the widget fields are null until it creates them.
     */
    public VendingMachineOnWorkstationEditor() {
        $$$setupUI$$$();
        setLayout(new BorderLayout());
        add(mainPanel);
        vendingMachineTypeComboBox.setEnumClass(VendingMachineType.class);
        // The order must follow the property positions passed by the settings form. For example,
        // position 2 is vendingMachineTypeComboBox and position 11 is
        // vendingMachineProductMaskField. Inserting a widget anywhere but the end shifts every
        // later position.
        components = Arrays.asList(vendingMachineInUseCheckBox, drinkomaticCreditForWaiterCheckBox, vendingMachineTypeComboBox, vendingMachineAliasField, vendingMachineDaemonHostField, vendingMachineDaemonPortField, drinkomaticProtocolField, vendingMachineIsDaemonCheckBox, vendingMachinePortField, poolControllerEnabledCheckBox, poolControllerControlLightsCheckBox, vendingMachineProductMaskField);
        // Only the twelve listed widgets are passed to the inherited addForwardingListeners. The
        // labels are not included.
        addForwardingListeners(components);
    }

    /**
     * Returns the value of one widget. Any position outside 0 to 11 throws
     * IndexOutOfBoundsException from the list.
     */
    @Override
    public Object getPartialData(int position) {
        return components.get(position).getData();
    }

    /**
     * Writes one value into the widget at that index. The value must suit that widget's type, for
     * example integer input at position 5 and text at position 8.
     */
    @Override
    public void setPartialData(Object data, int position) {
        components.get(position).setData(data);
    }

    /**
     * Passes this panel and the count of 12 to PartialGuiFieldHelper, the same number of positions
     * that setPartialData accepts.
     */
    @Override
    public void setData(Object data) {
        PartialGuiFieldHelper.setData(this, data, components.size());
    }

    /**
     * Reads the combined value through PartialGuiFieldHelper with the same count of 12 as setData.
     */
    @Override
    public Object getData() {
        return PartialGuiFieldHelper.getData(this, components.size());
    }

    /**
     * Creates the twelve widgets on a 12-row, 2-column grid, one row per position. Checkboxes span
     * both columns. Every other setting has a label in column 0 and its editor in column 1.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // The row count must match the number of settings. A new setting needs it raised along
        // with a new row index below.
        mainPanel.setLayout(new GridLayoutManager(12, 2, new Insets(0, 0, 0, 0), -1, -1));
        vendingMachineInUseCheckBox = new MgCheckBox();
        vendingMachineInUseCheckBox.setText("Vending machine in use");
        vendingMachineInUseCheckBox.setZz_i18n("VendingMachineOnWorkstationEditor.VendingMachineInUseCheckBox");
        // Column span 2 gives this unlabeled checkbox the full row width, as with every checkbox
        // in this panel.
        mainPanel.add(vendingMachineInUseCheckBox, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        drinkomaticCreditForWaiterCheckBox = new MgCheckBox();
        drinkomaticCreditForWaiterCheckBox.setText("Drinkomatic credit for waiter");
        drinkomaticCreditForWaiterCheckBox.setZz_i18n("VendingMachineOnWorkstationEditor.DrinkomaticCreditForWaiterCheckBox");
        mainPanel.add(drinkomaticCreditForWaiterCheckBox, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel label2 = new MgLabel();
        label2.setText("Vending machine type:");
        label2.setZz_i18n("VendingMachineOnWorkstationEditor.VendingMachineTypeLabel");
        mainPanel.add(label2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        vendingMachineTypeComboBox = new MgEnumComboBox<VendingMachineType>();
        // The combo keeps a preferred width of 150, and FILL_NONE stops it from stretching.
        mainPanel.add(vendingMachineTypeComboBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel label3 = new MgLabel();
        label3.setText("Vending machine alias:");
        label3.setZz_i18n("VendingMachineOnWorkstationEditor.VendingMachineAliasLabel");
        mainPanel.add(label3, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        vendingMachineAliasField = new MgTextField();
        // Text fields get a preferred width of 150 and FILL_HORIZONTAL, so they can widen with the
        // panel.
        mainPanel.add(vendingMachineAliasField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel label4 = new MgLabel();
        label4.setText("Vending machine daemon host:");
        label4.setZz_i18n("VendingMachineOnWorkstationEditor.VendingMachineDaemonHostLabel");
        mainPanel.add(label4, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        vendingMachineDaemonHostField = new MgTextField();
        mainPanel.add(vendingMachineDaemonHostField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel label5 = new MgLabel();
        label5.setText("Vending machine daemon port:");
        label5.setZz_i18n("VendingMachineOnWorkstationEditor.VendingMachineDaemonPortLabel");
        mainPanel.add(label5, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        vendingMachineDaemonPortField = new MgIntegerField();
        // The integer daemon port field uses a narrower preferred width of 60.
        mainPanel.add(vendingMachineDaemonPortField, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(60, -1), null, 0, false));
        final MgLabel label6 = new MgLabel();
        label6.setText("Drinkomatic protocol:");
        label6.setZz_i18n("VendingMachineOnWorkstationEditor.DrinkomaticProtocolLabel");
        mainPanel.add(label6, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        drinkomaticProtocolField = new MgTextField();
        mainPanel.add(drinkomaticProtocolField, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        vendingMachineIsDaemonCheckBox = new MgCheckBox();
        vendingMachineIsDaemonCheckBox.setText("Vending machine is daemon");
        vendingMachineIsDaemonCheckBox.setZz_i18n("VendingMachineOnWorkstationEditor.VendingMachineIsDaemonCheckBox");
        mainPanel.add(vendingMachineIsDaemonCheckBox, new GridConstraints(7, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel label8 = new MgLabel();
        label8.setText("Vending machine port:");
        label8.setZz_i18n("VendingMachineOnWorkstationEditor.VendingMachinePortLabel");
        mainPanel.add(label8, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        vendingMachinePortField = new MgTextField();
        // This port field is a text field with the same width of 150 as the other text fields.
        mainPanel.add(vendingMachinePortField, new GridConstraints(8, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        poolControllerEnabledCheckBox = new MgCheckBox();
        poolControllerEnabledCheckBox.setText("Pool controller enabled");
        poolControllerEnabledCheckBox.setZz_i18n("VendingMachineOnWorkstationEditor.PoolControllerEnabledCheckBox");
        mainPanel.add(poolControllerEnabledCheckBox, new GridConstraints(9, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        poolControllerControlLightsCheckBox = new MgCheckBox();
        poolControllerControlLightsCheckBox.setText("Pool controller control lights");
        poolControllerControlLightsCheckBox.setZz_i18n("VendingMachineOnWorkstationEditor.PoolControllerControlLightsCheckBox");
        mainPanel.add(poolControllerControlLightsCheckBox, new GridConstraints(10, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel label11 = new MgLabel();
        label11.setText("Vending machine product mask:");
        label11.setZz_i18n("VendingMachineOnWorkstationEditor.VendingMachineProductMaskLabel");
        mainPanel.add(label11, new GridConstraints(11, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        vendingMachineProductMaskField = new MgTextField();
        // Row 11 is the last grid row and matches the last position in the components list.
        mainPanel.add(vendingMachineProductMaskField, new GridConstraints(11, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
    }

    /**
     * Returns the inner grid panel, not this outer panel that wraps it.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
