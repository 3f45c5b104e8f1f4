/*
 * Builds a grid of buttons that act on the selected order line. Optional stop-time, service-agent
 * and per-course buttons follow the fixed eight. Every MgButton goes through the overridden add,
 * which gives it a ForwardingActionListener for this panel, a narrow margin and no focus. As a
 * result, course buttons are wired the same way as the fixed ones. Callers must run
 * enableOrDisableButtons with the selected line to set each button's enabled state from that
 * line's flags.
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

// Order line action buttons: change quantity by pressing on "+", "-", etc.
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
        // Four columns with 3-pixel gaps. The eight fixed buttons fill exactly two rows, and
        // optional buttons start a third row.
        super(new GridLayout(0, 4, 3, 3));
        setOpaque(false);

        qtyButton = new MgButton(I18n.widgetI18n("TouchScreenSalesOrderForm.QuantityButton", "Change\nquantity",
                "Opens a window where you can change the quantity of the product on the selected order line."), "EnterQuantity");
        qtyButton.setAccelerator(KeyboardShortcuts.ENTER_QUANTITY);

        increaseQtyButton = new MgButton(I18n.widgetI18n("TouchScreenSalesOrderForm.IncreaseQuantityButton", "+",
                "Increases the quantity by 1."), "IncreaseQuantity");
        // The plain plus key, with no modifier, triggers the increase button.
        increaseQtyButton.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, 0));

        decreaseQtyButton = new MgButton(I18n.widgetI18n("TouchScreenSalesOrderForm.DecreaseQuantityButton", "-",
                "Decreases the quantity by 1."), "DecreaseQuantity");

        removeButton = new MgButton(I18n.widgetI18n("TouchScreenSalesOrderForm.RemoveButton", "Remove\nline",
                "Removes the line from the order."), "Remove");

        splitOrderLineButton = new MgButton(I18n.widgetI18n("TouchScreenSalesOrderForm.SplitOrderLineButton", "Split\nline",
                "Splits the line into separate lines, each having a quantity of 1." + "\n"
                        + "(Example: if the selected line reads \"3 Coffee\", it will be split into three lines of \"1 Coffee\".)"),
                "SplitOrderLine");

        discountButton = new MgButton(I18n.widgetI18n("TouchScreenSalesOrderForm.DiscountButton", "Enter\ndiscount",
                "Opens a window, where you can enter or change the discount for the selected line."), "EnterDiscount");

        priceButton = new MgButton(I18n.widgetI18n("TouchScreenSalesOrderForm.SetPriceButton", "Enter\nprice",
                "Opens a window, where you can change the price of the selected order line."),
                Privilege.SET_UNITPRICE_ON_ORDER_LINE, "EnterPrice");

        commentButton = new MgButton(I18n.widgetI18n("TouchScreenSalesOrderForm.CommentButton", "Add comment\nto line",
                "Opens a window, where you can enter or change the comment on the selected order line."), "EnterComment");
        commentButton.setAccelerator(KeyboardShortcuts.ORDERLINE_COMMENT);
        // The comment button is only visible when the workstation uses a description or a comment
        // on order lines in sales. It is still added below either way.
        commentButton.setVisible(Workstation.currentWorkstation().isUseDescriptionOnOrderlineInSales() ||
                Workstation.currentWorkstation().isUseCommentOnOrderlineInSales());

        serviceAgentButton = new MgButton(I18n.widgetI18n("TouchScreenSalesOrderForm.UserButton", "Select\nuser",
                "Opens a window, where you can select or change user (owner) for the selected line."), "SelectServiceAgent");

        stopTimeProductButton = new MgButton(I18n.widgetI18n("TouchScreenSalesOrderForm.FinishTimeProductButton", "Stop time",
            "Stops the timer on time product"), "FinishTimeProduct");

        // The order of these add calls fixes grid positions. Row one is discount, comment, split
        // and remove; row two is quantity, +, - and price.
        add(discountButton);
        add(commentButton);
        add(splitOrderLineButton);
        add(removeButton);

        add(qtyButton);
        add(increaseQtyButton);
        add(decreaseQtyButton);
        add(priceButton);

        // The stop-time button is created regardless of this check, so enableOrDisableButtons
        // still sets its state when it is not on screen.
        if (TimeProductsHandler.getInstance().canManuallyStopTimeProduct()) add(stopTimeProductButton);

        if (OrderLineForm.isServiceAgentFieldVisible()) add(serviceAgentButton);

        // Course buttons are numbered from zero in the order getCourses returns them. For example,
        // the third course gets the string "Course.2" as its second argument.
        if (RestaurantUtils.isUsingCourses()) {
            int i = 0;
            for (String course : GlobalSettings.getInstance().getCourses()) {
                MgButton courseButton = new MgButton(course, "Course." + i);
                add(courseButton);
                i++;
            }
        }

    }

    @Override
    public Component add(Component comp) {
        if (comp instanceof MgButton) {
            MgButton button = (MgButton) comp;
            // A new forwarding listener is created per button, all targeting this panel.
            button.addActionListener(new ForwardingActionListener(this));
            button.setMargin(new Insets(0 ,1 ,0 ,1));
            // Non-focusable buttons do not take keyboard focus away from the focused component
            // when tapped.
            button.setFocusable(false);
        }
        return super.add(comp);
    }

    /**
     * selectedOrderLine must not be null, since it is dereferenced at once. A line counts as
     * imported when its accommodation reservation id is non-empty. Example: an editable, imported,
     * unweighted line enables quantity, discount, comment, split, remove, price and service agent,
     * but disables both + and -.
     */
    public void enableOrDisableButtons(OrderLine selectedOrderLine) {
        boolean isImportedOrderLine = !StringUtils.isEmptyOrNull(selectedOrderLine.getAccommodationReservationId());
        boolean enabled = selectedOrderLine.isEditable();
        // A line weighted by scale disables quantity entry, + and - whatever its other flags are.
        qtyButton.setEnabled(enabled && !selectedOrderLine.isWeightedByScale());
        // The increase button ignores editability. A non-editable line that is neither imported
        // nor weighted by scale can still be increased.
        increaseQtyButton.setEnabled(!isImportedOrderLine && !selectedOrderLine.isWeightedByScale());
        // Even when order line can't be edited, user with proper privilege can still decrease order line qty.
        decreaseQtyButton.setEnabled((enabled || User.currentUser().hasPrivilege(Privilege.SET_NEGATIVE_QUANTITY_ON_ORDER_LINE))
                && !isImportedOrderLine && !selectedOrderLine.isWeightedByScale());
        commentButton.setEnabled(enabled);
        splitOrderLineButton.setEnabled(enabled);
        //Entering discount isn't possible if order line is not editable.
        discountButton.setEnabled(selectedOrderLine.isEditable());
        removeButton.setEnabled(enabled); //Removing lines isn't possible if the order line is not editable.
        priceButton.setEnabled(enabled); //Setting price isn't possible if the order line is not editable.
        // The service agent button follows editability even when OrderLineForm hides it and it was
        // never added.
        serviceAgentButton.setEnabled(enabled);

        TimeProductsHandler timeProductsHandler = TimeProductsHandler.getInstance();
        // Stopping requires three things together: manual stopping allowed, the line's catalog
        // product being a time product, and the line's time not yet handled.
        stopTimeProductButton.setEnabled(timeProductsHandler.canManuallyStopTimeProduct() &&
                timeProductsHandler.isTimeProduct(selectedOrderLine.getCatalogProduct()) &&
                !selectedOrderLine.isTimeHandled());
    }

    public MgButton getIncreaseQtyButton() {
        return increaseQtyButton;
    }

    public MgButton getDecreaseQtyButton() {
        return decreaseQtyButton;
    }

    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Delivers one event, with this panel as the source, to every registered listener in turn on
     * the calling thread.
     */
    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

}
