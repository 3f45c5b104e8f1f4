/*
 * Lets the user attach additional charge lines to a set of selected order lines and shows which
 * lines each charge covers. updateForm must run first: it opens the Hibernate session, stores the
 * selected and all order lines and builds chargeToOrderLinesMap from each selected line's existing
 * charge lines. The map's keys feed the charges table. Selecting a table row refreshes the list so
 * its renderer can highlight the lines charged by that row. The Add action opens
 * AdditionalChargesSelectorForm and adds the chosen lines as charges on every selected line.
 * getChargeToOrderLinesMap returns the result, and the session closes when the panel is removed.
 */
package si.quasara.blagajna.order.gui.edit;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.MutableListModelSetImpl;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TableRowDecorator;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.PurchaseOrder;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgList;
import si.quasara.common.gui.mgwidget.MgSplitPane;
import si.quasara.common.gui.panel.OkCancelPanel;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;

public class AdditionalChargesForm extends JPanel {
    private JPanel mainPanel;
    private MgList selectedOrderLinesList;
    private JScrollPane selectedLinesScrollPane;
    private JPanel chargesPanel;
    private JSuperTable additionalChargesTable;

    /**
     * Maps each charge line to the selected order lines it is charged to. It is keyed by wrapper,
     * so one charge found on several selected lines becomes a single table row.
     */
    private Map<OrderLineWrapper, Set<OrderLine>> chargeToOrderLinesMap           = new HashMap<OrderLineWrapper, Set<OrderLine>>();

    /**
     * These are the lines being charged, and also the denominator for OrderLineWrapper.isPartial.
     */
    private List<OrderLine>                       selectedOrderLines;
    private List<OrderLine>                       allOrderLines;
    private DocumentNumber                        currentOrderNumber;

    /**
     * Created lazily by updateForm and closed in removeNotify; OrderLineWrapper reads through it
     * to load order numbers.
     */
    private Session                               session;

    /**
     * When enableChanges is false, the Add and Delete row actions are not installed, so the table
     * is read-only.
     */
    public AdditionalChargesForm(boolean enableChanges) {
        super(new BorderLayout(5, 5));
        setupUI();
        add(mainPanel);

        // Border title:
        TitledBorder border = (TitledBorder) selectedLinesScrollPane.getBorder();
        border.setTitle(I18n.i18n("AdditionalChargesForm.SelectedLinesTitle", "Selected Lines"));

        selectedOrderLinesList.setPrototypeCellValue("1 x kos: Kava");
        selectedOrderLinesList.setCellRenderer(new MgListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                // The table is built after this renderer is installed, so the null check covers
                // rendering before the table exists.
                OrderLineWrapper orderLineWrapper = additionalChargesTable == null ? null
                        : (OrderLineWrapper) additionalChargesTable.getSelectedObject();
                if (orderLineWrapper != null && value instanceof OrderLine) {
                    OrderLine myOrderLine = (OrderLine) value;
                    // Highlight order lines charged with the selected charge line:
                    if (chargeToOrderLinesMap.get(orderLineWrapper).contains(myOrderLine)) {
                        return super.getListCellRendererComponent(list, value, index, true, cellHasFocus);
                    }
                }
                // Not highlighted:
                return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }

            // Shows a line as quantity, unit name and product name; plain strings such as the
            // prototype value pass through unchanged.
            @Override
            public String getDisplayedText(Object obj, int index) {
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

        // Additional charge lines table:
        additionalChargesTable = new JSuperTable(getAdditionalChargeLineColumns());
        // Both actions act on the table's rows; Add goes through the selector dialog, not directly
        // into the table.
        if (enableChanges) {
            additionalChargesTable.addRowAction(new SuperTableAction(ActionGroup.EDIT, I18n.actionI18n(
                    "AdditionalChargesForm.AddButton", "&Add", "INSERT", "Add a new row"), true, true, false) {
                @Override
                public void performAction(ActionEvent e) {
                    addAdditionalCharges();
                }
            });
            additionalChargesTable.addRowAction(new SuperTableAction(ActionGroup.EDIT, I18n.actionI18n(
                    "AdditionalChargesForm.DeleteButton", "&Delete", "DELETE", "Delete selected row"), true, false,
                    false) {
                @Override
                public void performAction(ActionEvent e) {
                    // Delete the selected additional charge line:
                    additionalChargesTable.deleteSelectedObject();
                }
            });
        }
        // A charge that covers only some of the selected lines is drawn in gray.
        additionalChargesTable.setRowDecorator(new TableRowDecorator() {
            @Override
            public Color getRowTextColor(int rowIndex, Object rowData) {
                OrderLineWrapper orderLineWrapper = (OrderLineWrapper) rowData;
                return orderLineWrapper.isPartial() ? Color.GRAY : super.getRowTextColor(rowIndex, rowData);
            }
        });
        // Only one charge row can be selected, so the renderer highlights the coverage of exactly
        // one charge.
        additionalChargesTable.getTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        additionalChargesTable.getTable().getViewSelectionModel()
                .addListSelectionListener(new ListSelectionListener() {
                    @Override
                    public void valueChanged(ListSelectionEvent e) {
                        // Each change in table selection rebuilds the list data, which makes the
                        // list repaint with the new highlighting.
                        higlightSelectedOrderLines();
                    }
                });

        // Border title:
        border = (TitledBorder) chargesPanel.getBorder();
        border.setTitle(I18n.i18n("AdditionalChargesForm.ChargeLinesTitle", "Additional Charge Lines"));

        // Fill UI panels:
        chargesPanel.add(additionalChargesTable);
    }

    /**
     * Resetting the same data is only a way to force a repaint; the highlighting itself is decided
     * in the list renderer from the table's current selection.
     */
    private void higlightSelectedOrderLines() {
        if (additionalChargesTable != null) {
            selectedOrderLinesList.setListData(selectedOrderLines.toArray());
        }
    }

    /**
     * Builds the selector dialog and shares this form's session with it. On OK, the chosen lines
     * are merged into the map as charges on all currently selected lines.
     */
    private void addAdditionalCharges() {
        final AdditionalChargesSelectorForm additionalChargesSelectorForm = new AdditionalChargesSelectorForm();
        HibernateUtils.registerSession(additionalChargesSelectorForm, session);
        // Offer only the lines that are not among the selected order lines:
        ArrayList<OrderLine> selectableOrderLines = new ArrayList<OrderLine>(allOrderLines);
        // removeAll uses OrderLine.equals, so any line equal to a selected line is dropped from
        // the choices.
        selectableOrderLines.removeAll(selectedOrderLines);
        additionalChargesSelectorForm.setCurrentOrderLines(selectableOrderLines);

        OkCancelPanel editFormAndButtonsPanel = new OkCancelPanel(additionalChargesSelectorForm);
        final MgDialog dialog = new MgDialog(this,
                I18n.i18n("AdditionalChargesSelectorForm.Title", "Select Additional Charges"), true,
                editFormAndButtonsPanel);
        editFormAndButtonsPanel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The dialog is closed for both OK and Cancel; only OK changes the map.
                dialog.dispose();
                if ("OK".equals(e.getActionCommand())) {
                    // A line that is already a charge keeps its entry, and addAll only extends its
                    // set. If C already covers {A} and A and B are selected, C ends up covering
                    // {A, B}.
                    for (Object line : additionalChargesSelectorForm.getChargeLines()) {
                        OrderLineWrapper orderLineWrapper = null;
                        if (line instanceof OrderLine) {
                            orderLineWrapper = new OrderLineWrapper((OrderLine) line);
                        }
                        if (!chargeToOrderLinesMap.containsKey(orderLineWrapper)) {
                            chargeToOrderLinesMap.put(orderLineWrapper, new HashSet<OrderLine>());
                        }
                        chargeToOrderLinesMap.get(orderLineWrapper).addAll(selectedOrderLines);
                    }
                    // The table model is rebuilt from the map's keys so new charges appear as
                    // rows.
                    additionalChargesTable.setListModel(new MutableListModelSetImpl(chargeToOrderLinesMap.keySet()));
                }
            }
        });
        dialog.setVisible(true);
    }

    /**
     * Closes the session when the component leaves the hierarchy; a later updateForm opens a new
     * one.
     */
    @Override
    public void removeNotify() {
        super.removeNotify();
        if (session != null) {
            session.close();
            session = null;
        }
    }

    /**
     * Must be called before wrappers are built, because OrderLineWrapper needs the session and
     * currentOrderNumber.
     */
    public void updateForm(List<OrderLine> selectedOrderLines, List<OrderLine> allOrderLines,
            DocumentNumber documentNumber) {
        if (session == null) {
            session = HibernateUtils.createSession();
            HibernateUtils.registerSession(this, session);
        }
        this.selectedOrderLines = selectedOrderLines;
        this.allOrderLines = allOrderLines;
        this.currentOrderNumber = documentNumber;
        selectedOrderLinesList.setListData(selectedOrderLines.toArray());

        // Parse additional charge lines:
        chargeToOrderLinesMap.clear();
        // Inverts each line's charge list into charge-to-lines form. If A has charge C and B has
        // charges C and D, the result is C mapped to {A, B} and D mapped to {B}.
        for (OrderLine orderLine : this.selectedOrderLines) {
            for (OrderLine line : orderLine.getAdditionalChargeOrderLines()) {
                OrderLineWrapper orderLineWrapper = new OrderLineWrapper(line);
                if (!chargeToOrderLinesMap.containsKey(orderLineWrapper)) {
                    chargeToOrderLinesMap.put(orderLineWrapper, new HashSet<OrderLine>());
                }
                chargeToOrderLinesMap.get(orderLineWrapper).add(orderLine);
            }
        }
        additionalChargesTable.setListModel(new MutableListModelSetImpl(chargeToOrderLinesMap.keySet()));
    }

    /**
     * @return Map of additional charge order lines to the selected order lines they are charged to.
     */
    public Map<OrderLine, Collection<OrderLine>> getChargeToOrderLinesMap() {
        // Unwraps the keys to plain OrderLines; the value sets are the map's own sets, not copies.
        Map<OrderLine, Collection<OrderLine>> map = new HashMap<OrderLine, Collection<OrderLine>>();
        for (Map.Entry<OrderLineWrapper, Set<OrderLine>> entry : chargeToOrderLinesMap.entrySet()) {
            map.put(entry.getKey().getMyOrderLine(), entry.getValue());
        }
        return map;
    }

    /**
     * Creates columns to list additional charge lines.
     */
    private List<? extends TableColumnProvider> getAdditionalChargeLineColumns() {
        // The property paths match the getters of OrderLineWrapper, the row type of the table.
        return Arrays.asList(new PropertyPathTableColumnProvider(I18n.i18n("AdditionalChargesForm.OrderNumberColumn",
                "Order number"), DocumentNumber.class, "orderNumber"), new PropertyPathTableColumnProvider(
                I18n.i18n("AdditionalChargesForm.OrderLineProductNameColumn", "Product"), String.class, "productName"),
                new PropertyPathTableColumnProvider(I18n.i18n("AdditionalChargesForm.OrderLineQuantityColumn",
                        "Quantity"), Quantity.class, "quantity"), new PropertyPathTableColumnProvider(I18n.i18n(
                        "AdditionalChargesForm.NetTotalPriceColumn", "Net total price"), Money.class, "totalNetPrice"));
    }

    private void setupUI() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        final MgSplitPane mgSplitPane1 = new MgSplitPane();
        // Orientation 0 stacks the selected-lines list above the charges panel.
        mgSplitPane1.setOrientation(0);
        mainPanel.add(mgSplitPane1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null,
                null, null, 0, false));
        selectedLinesScrollPane = new JScrollPane();
        mgSplitPane1.setLeftComponent(selectedLinesScrollPane);
        selectedLinesScrollPane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "###"));
        selectedOrderLinesList = new MgList();
        // The list only displays lines; which rows look selected comes from the renderer, not from
        // the user.
        selectedOrderLinesList.setEnabled(false);
        final DefaultListModel defaultListModel1 = new DefaultListModel();
        selectedOrderLinesList.setModel(defaultListModel1);
        selectedOrderLinesList.setVisibleRowCount(5);
        selectedLinesScrollPane.setViewportView(selectedOrderLinesList);
        chargesPanel = new JPanel();
        chargesPanel.setLayout(new BorderLayout(0, 0));
        mgSplitPane1.setRightComponent(chargesPanel);
        chargesPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "###"));
    }

    /** @noinspection ALL */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

    /**
     * Wrapper for additionalChargeOrderLine and orderNumber pair.
     */
    private class OrderLineWrapper {

        /**
         * The charge line itself; equals and hashCode depend only on it.
         */
        private OrderLine myOrderLine;
        private DocumentNumber orderNumber;
        private Money totalNetPrice;

        /**
         * Resolves the order number and the rounded net total once, at construction.
         */
        public OrderLineWrapper(OrderLine myOrderLine) {
            super();
            this.myOrderLine = myOrderLine;
            // A charge line that already belongs to an order gets that order's number through the
            // session. A line with no order is new and takes the number of the order being edited.
            if (myOrderLine.getOrder() != null) {
                PurchaseOrder order = (PurchaseOrder) session.get(PurchaseOrder.class, myOrderLine.getOrder().getId());
                orderNumber = order.getNumber();
            } else {
                // New additional charge order line:
                orderNumber = currentOrderNumber;
            }
            this.totalNetPrice = myOrderLine.getNetTotalWithOnlyOrderLineDiscount().roundToCalculation();
        }

        /**
         * @return the additionalChargeOrderLine
         */
        public OrderLine getMyOrderLine() {
            return myOrderLine;
        }

        /**
         * @return the orderNumber
         */
        public DocumentNumber getOrderNumber() {
            return orderNumber;
        }

        /**
         * @return the product name of the order line
         */
        public String getProductName() {
            return myOrderLine.getProductName();
        }

        /**
         * @return the quantity of the order line
         */
        public Quantity getQuantity() {
            return myOrderLine.getQuantity();
        }

        /**
         * @return the totalNetPrice
         */
        public Money getTotalNetPrice() {
            return totalNetPrice;
        }

        /**
         * @return if the charge to this line is partial in the sense that not all the order lines are charged.
         */
        public boolean isPartial() {
            // A charge mapped to 2 of 3 selected lines gives 2 < 3 and is partial; once it maps to
            // all 3 it is not.
            return chargeToOrderLinesMap.get(this).size() < selectedOrderLines.size();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            // Two wrappers are equal when their charge lines are equal, whatever their cached
            // order number or price.
            if (obj != null && obj instanceof AdditionalChargesForm.OrderLineWrapper) {
                OrderLineWrapper orderLineWrapper = (OrderLineWrapper) obj;
                return orderLineWrapper.myOrderLine.equals(this.myOrderLine);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return myOrderLine.hashCode();
        }
    }

}
