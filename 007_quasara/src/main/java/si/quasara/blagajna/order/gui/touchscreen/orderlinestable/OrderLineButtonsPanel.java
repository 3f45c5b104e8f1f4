/*
 * Builds a four-column grid of touch-screen buttons that act on the selected order line and lets
 * other code listen to the panel instead of to each button. Every component goes through the
 * overridden add, which gives each MgButton a ForwardingActionListener built with this panel,
 * trims its margins and stops it taking focus. Listeners registered with addActionListener receive
 * events from fireActionPerformed, keyed by an action command string. Some buttons are only added
 * when workstation, time-product or course settings allow them. enableOrDisableButtons must be
 * called with the current selection to set each button's enabled state.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderlinestable;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;
import javax.swing.KeyStroke;

import si.quasara.blagajna.KeyboardShortcuts;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.util.RestaurantUtils;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.gui.edit.OrderLineForm;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TimeProductsHandler;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.util.StringUtils;

public class OrderLineButtonsPanel extends JPanel {

    private MgButton qtyButton;
    private MgButton increaseQtyButton;
    private MgButton decreaseQtyButton;
    private MgButton removeButton;
    private MgButton discountButton;
    private MgButton priceButton;
    private MgButton commentButton;
    private MgButton splitOrderLineButton;
    private MgButton serviceAgentButton;
    private MgButton stopTimeProductButton;
    private MgLabel closeLabel;

    public OrderLineButtonsPanel() {
        // Zero rows with four columns lets the grid grow downward as components are added, so the
        // order of the add calls below fixes the rows: every four adds fill one row, and the gaps
        // are 3 pixels.
        super(new GridLayout(0, 4, 3, 3));

        // Non-opaque, so the parent's background shows between the buttons.
        setOpaque(false);

        qtyButton = new MgButton(
                I18n.widgetI18n("TouchScreenSalesOrderForm.QuantityButton", "Change\nquantity",
                        "Opens a window where you can change the quantity of the product on the selected order line."),
                "EnterQuantity");
        
        qtyButton.setAccelerator(KeyboardShortcuts.ENTER_QUANTITY);

        increaseQtyButton = new MgButton(
                I18n.widgetI18n("TouchScreenSalesOrderForm.IncreaseQuantityButton", "+",
                        "Increases the quantity by 1."),
                "IncreaseQuantity");
        
        // The plus key with no modifiers raises the quantity; the decrease button gets no
        // accelerator.
        increaseQtyButton.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, 0));

        decreaseQtyButton = new MgButton(
                I18n.widgetI18n("TouchScreenSalesOrderForm.DecreaseQuantityButton", "-",
                        "Decreases the quantity by 1."),
                "DecreaseQuantity");
        
        removeButton = new MgButton(
                I18n.widgetI18n("TouchScreenSalesOrderForm.RemoveButton", "Remove\nline",
                        "Removes the line from the order."),
                "Remove");

        splitOrderLineButton = new MgButton(
                I18n.widgetI18n("TouchScreenSalesOrderForm.SplitOrderLineButton", "Split\nline",
                     "Splits the line into separate lines, each having a quantity of 1.\n"
                     + "(Example: if the selected line reads \"3 Coffee\", it will be split into three lines of \"1 Coffee\".)"),
                "SplitOrderLine");

        discountButton = new MgButton(
                I18n.widgetI18n("TouchScreenSalesOrderForm.DiscountButton", "Enter\ndiscount",
                        "Opens a window, where you can enter or change the discount for the selected line."),
                "EnterDiscount");
        
        priceButton = new MgButton(
                I18n.widgetI18n("TouchScreenSalesOrderForm.SetPriceButton", "Enter\nprice",
                        "Opens a window, where you can change the price of the selected order line."),
                Privilege.SET_UNITPRICE_ON_ORDER_LINE,
                "EnterPrice");

        commentButton = new MgButton(
                I18n.widgetI18n("TouchScreenSalesOrderForm.CommentButton", "Add comment\nto line",
                        "Opens a window, where you can enter or change the comment on the selected order line."),
                "EnterComment");
        
        commentButton.setAccelerator(KeyboardShortcuts.ORDERLINE_COMMENT);
        // Hidden unless the workstation uses either a description or a comment on order lines. It
        // is still added below, and GridLayout gives a cell to every added component, so a hidden
        // button leaves an empty slot in row 1.
        commentButton.setVisible(Workstation.currentWorkstation().isUseDescriptionOnOrderlineInSales()
                || Workstation.currentWorkstation().isUseCommentOnOrderlineInSales());

        serviceAgentButton = new MgButton(
                I18n.widgetI18n("TouchScreenSalesOrderForm.UserButton", "Select\nuser",
                        "Opens a window, where you can select or change user (owner) for the selected line."),
                "SelectServiceAgent");

        stopTimeProductButton = new MgButton(
                I18n.widgetI18n("TouchScreenSalesOrderForm.FinishTimeProductButton", "Stop time",
                        "Stops the timer on time product"),
                "FinishTimeProduct");
        
        //--- add buttons to panel
        //--- row 1
        add(discountButton);
        add(commentButton);
        add(splitOrderLineButton);
        add(removeButton);
        //--- row 2
        add(qtyButton);
        add(increaseQtyButton);
        add(decreaseQtyButton);
        add(priceButton);
        //--- row 3
        if (TimeProductsHandler.getInstance().canManuallyStopTimeProduct()) {
            add(stopTimeProductButton);
        }

        if (OrderLineForm.isServiceAgentFieldVisible()) {
            add(serviceAgentButton);
        }

        // One button per configured course, in list order, with commands "Course.0", "Course.1"
        // and so on. For courses [Starter, Main] the commands are "Course.0" and "Course.1". These
        // buttons are not kept in fields, so enableOrDisableButtons never changes them.
        if (RestaurantUtils.isUsingCourses()) {
            int i = 0;
            for (String course : GlobalSettings.getInstance().getCourses()) {
                add(new MgButton(course, "Course." + i));
                i++;
            }
        }
    }

    @Override
    public Component add(Component comp) {
        // Only MgButton instances are wired. Any other component is added unchanged, with no
        // forwarding listener.
        if (comp instanceof MgButton) {
            MgButton button = (MgButton) comp;
            button.addActionListener(new ForwardingActionListener(this));
            button.setMargin(new Insets(0, 1, 0, 1));
            // Not focusable, so tapping a button leaves keyboard focus where it was.
            button.setFocusable(false);
        }
        return super.add(comp);
    }

    public void enableOrDisableButtons(OrderLine selectedOrderLine) {
        // A line counts as imported when its accommodation reservation id is neither null nor
        // empty.
        boolean isImportedOrderLine = selectedOrderLine != null
                && !StringUtils.isEmptyOrNull(selectedOrderLine.getAccommodationReservationId());
        // Shared flag for most buttons: a line is selected and it is editable.
        boolean enabled = (selectedOrderLine != null && selectedOrderLine.isEditable());
        qtyButton.setEnabled(enabled);
        // Increasing stays possible on non-editable lines. Only a missing selection or an imported
        // line disables it.
        increaseQtyButton.setEnabled(selectedOrderLine != null && !isImportedOrderLine);
        // Decreasing needs a selected, non-imported line that is either editable or handled by a
        // user with the negative-quantity privilege. For example, a non-editable line with that
        // privilege is enabled, but an imported line is always disabled.
        decreaseQtyButton.setEnabled(selectedOrderLine != null
                && (enabled || User.currentUser().hasPrivilege(Privilege.SET_NEGATIVE_QUANTITY_ON_ORDER_LINE)) && !isImportedOrderLine);
        commentButton.setEnabled(enabled);
        splitOrderLineButton.setEnabled(enabled);
        // Unlike the other buttons, discount is also enabled when nothing is selected. It is
        // disabled only for a selected line that is not editable.
        discountButton.setEnabled(selectedOrderLine == null || selectedOrderLine.isEditable());
        removeButton.setEnabled(enabled);
        priceButton.setEnabled(enabled);
        serviceAgentButton.setEnabled(enabled);
        TimeProductsHandler timeProductsHandler = TimeProductsHandler.getInstance();
        // The null check comes first, so getCatalogProduct is never called without a selection.
        // The line must be a time product whose time has not been handled yet.
        stopTimeProductButton.setEnabled(selectedOrderLine != null
                && timeProductsHandler.canManuallyStopTimeProduct()
                && timeProductsHandler.isTimeProduct(selectedOrderLine.getCatalogProduct())
                && !selectedOrderLine.isTimeHandled());
    }

    public MgButton getIncreaseQtyButton() {
        return increaseQtyButton;
    }

    public MgButton getDecreaseQtyButton() {
        return decreaseQtyButton;
    }

    /**
     * Uses the listenerList inherited from JComponent, which is the list fireActionPerformed
     * reads.
     */
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String actionCommand) {
        // One event, with this panel as source, is built and passed to every registered listener
        // in the order getListeners returns them.
        java.awt.event.ActionEvent actionEvent = new java.awt.event.ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);

        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }
}
