/*
 * Two check boxes for purchase order options, exposed as a partial field with positions 0 and 1.
 * $$$setupUI$$$ creates and places the boxes, and the constructor lists them in position order.
 * The accessors then read or write one box by index, or the whole value through
 * PartialGuiFieldHelper with a count of two.
 */
package si.quasara.blagajna.common.workstation.gui.settingseditors;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.common.gui.mgwidget.MgCheckBox;

/**
 * Purchase order settings. The positions follow the property names that the settings form
 * passes:
 * 0 usePurchaseAgentOnPurchaseOrders, 1 enterReceivedInvoices.
 */
public class PurchaseOnOrgUnitEditor extends JPartialGuiFieldsPanel implements PartialGuiField {

    private JPanel mainPanel;
    private MgCheckBox usePurchaseAgentOnPurchaseOrdersCheckBox;
    private MgCheckBox enterReceivedInvoicesCheckBox;

    /**
     * Index 0 is the purchase agent box and index 1 the received invoices box. The list must keep
     * the order of the property names that the form passes.
     */
    private List<? extends GuiField> components;

    public PurchaseOnOrgUnitEditor() {
        // Runs before the list is built because both check box fields are assigned only inside it.
        $$$setupUI$$$();
        setLayout(new BorderLayout());
        add(mainPanel);
        components = Arrays.asList(usePurchaseAgentOnPurchaseOrdersCheckBox, enterReceivedInvoicesCheckBox);
        addForwardingListeners(components);
    }

    @Override
    public Object getPartialData(int position) {
        // Reads one box; position 2 or above throws IndexOutOfBoundsException, since the list
        // holds two entries.
        return components.get(position).getData();
    }

    @Override
    public void setPartialData(Object data, int position) {
        components.get(position).setData(data);
    }

    @Override
    public void setData(Object data) {
        PartialGuiFieldHelper.setData(this, data, components.size());
    }

    @Override
    public Object getData() {
        // Builds the whole value through the helper, which is given this panel and the size two.
        return PartialGuiFieldHelper.getData(this, components.size());
    }

    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Two rows, each holding one box that spans both columns and is anchored left.
        mainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        usePurchaseAgentOnPurchaseOrdersCheckBox = new MgCheckBox();
        usePurchaseAgentOnPurchaseOrdersCheckBox.setText("Use purchase agent on purchase orders");
        usePurchaseAgentOnPurchaseOrdersCheckBox.setZz_i18n("PurchaseOnOrgUnitEditor.UsePurchaseAgentOnPurchaseOrdersCheckBox");
        mainPanel.add(usePurchaseAgentOnPurchaseOrdersCheckBox, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        enterReceivedInvoicesCheckBox = new MgCheckBox();
        enterReceivedInvoicesCheckBox.setText("Enter received invoices");
        enterReceivedInvoicesCheckBox.setZz_i18n("PurchaseOnOrgUnitEditor.EnterReceivedInvoicesCheckBox");
        mainPanel.add(enterReceivedInvoicesCheckBox, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
