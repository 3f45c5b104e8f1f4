/*
 * Lets the user choose charge lines either from the lines the caller supplies or from another
 * purchase order picked in purchaseOrderField. Two radio buttons in one group switch the source,
 * and an item listener on the other-order button swaps the options of the selection list and
 * enables or disables the order field. Picking an order replaces the options with that order's
 * lines and selects them all. getChargeLines returns whatever is selected when the dialog closes.
 */
package si.quasara.blagajna.order.gui.edit;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSelectListField;
import si.quasara.blagajna.common.gui.TextRenderer;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.PurchaseOrder;
import si.quasara.common.gui.mgwidget.MgRadioButton;

/**
 * GUI form to select additional charge lines. Can select lines from the current or from the other purchase order.
 */
public class AdditionalChargesSelectorForm extends JPanel {
    /**
     * The multi-select list whose selected options become the charge lines.
     */
    private JSelectListField orderLineSelectionList;
    private JPanel           mainPanel;
    private PurchaseOrderField purchaseOrderField;
    private MgRadioButton    otherOrderButton;

    /**
     * Lines from the current order, set by setCurrentOrderLines and offered when the current-order
     * button is selected.
     */
    private List<OrderLine>  orderLines;

    public AdditionalChargesSelectorForm() {
        super(new BorderLayout(5, 5));
        setupUI();
        add(mainPanel);
        // Fires on both select and deselect. Choosing the current-order button deselects this one
        // through the button group, which switches the options back to orderLines.
        otherOrderButton.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (otherOrderButton.isSelected()) {
                    purchaseOrderField.setEnabled(true);
                    PurchaseOrder order = purchaseOrderField.getOrder();
                    orderLineSelectionList.setOptions(order == null ? new ArrayList<Object>() : order.getOrderLines());
                } else {
                    purchaseOrderField.setEnabled(false);
                    orderLineSelectionList.setOptions(orderLines);
                }
            }
        });
        // The other-order source is the starting choice, so the order field starts enabled and the
        // list starts with that field's order lines or with none.
        otherOrderButton.setSelected(true);
        purchaseOrderField.setEnabled(true);
        // Starts with the organization unit's currency; setCurrentOrderLines may replace it.
        purchaseOrderField.setCurrency(OrganizationUnitSettings.getInstance().getCurrency());
        purchaseOrderField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only the order-selected command with a non-null order updates the list, and all
                // of that order's lines start selected.
                if ("OrderSelected".equals(e.getActionCommand())
                        && purchaseOrderField.getOrder() != null) {
                    orderLineSelectionList.setOptions(purchaseOrderField.getOrder().getOrderLines());
                    orderLineSelectionList.setSelectedOptions(purchaseOrderField.getOrder().getOrderLines());
                }
            }
        });
        orderLineSelectionList.setPrototypeCellValue("1 kos Kava");
        orderLineSelectionList.setRenderer(new TextRenderer() {
            @Override
            public String render(Object obj) {
                if (obj == null) {
                    return "";
                }
                if (obj instanceof String) {
                    return (String) obj;
                }
                OrderLine orderLine = (OrderLine) obj;
                return I18n.i18n(orderLine.getQuantity(), true) + " x " + orderLine.getQuantity().getMetric().getName()
                        + ": " + orderLine.getProductType().getName();
            }
        });
    }

    /**
     * When given lines, the order field takes the currency of the first line's net unit price. An
     * empty list keeps the earlier currency.
     */
    public void setCurrentOrderLines(List<OrderLine> orderLines) {
        this.orderLines = orderLines;
        if (!orderLines.isEmpty()) {
            purchaseOrderField.setCurrency(orderLines.get(0).getNetUnitPrice().getCurrency());
        }
    }

    /**
     * Returns the selected options, which may come from either source.
     */
    public List getChargeLines() {
        return orderLineSelectionList.getSelectedOptions();
    }

    private void createUIComponents() {
        purchaseOrderField = new PurchaseOrderField();
        purchaseOrderField.setEnabled(true);
    }

    private void setupUI() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        MgRadioButton mgRadioButton1 = new MgRadioButton();
        // The current-order button is selected here, but the constructor then selects the
        // other-order button.
        mgRadioButton1.setSelected(true);
        mgRadioButton1.setText("from current order");
        mgRadioButton1.setZz_i18n("AdditionalChargesSelectorForm.SameOrderLabel");
        mainPanel.add(mgRadioButton1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null,
                null, null, 0, false));
        orderLineSelectionList = new JSelectListField();
        mainPanel.add(orderLineSelectionList, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK
                        | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), 1, -1));
        mainPanel.add(panel1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                null, null, null, 0, false));
        otherOrderButton = new MgRadioButton();
        otherOrderButton.setText("from other order:");
        otherOrderButton.setZz_i18n("AdditionalChargesSelectorForm.OtherOrderLabel");
        panel1.add(otherOrderButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null,
                null, null, 0, false));
        purchaseOrderField = new PurchaseOrderField();
        panel1.add(purchaseOrderField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED,
                null, null, null, 0, false));
        // The group makes the two source buttons mutually exclusive, which the item listener
        // relies on.
        ButtonGroup buttonGroup;
        buttonGroup = new ButtonGroup();
        buttonGroup.add(mgRadioButton1);
        buttonGroup.add(otherOrderButton);
    }

    /** @noinspection ALL */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

}
