/*
 * Offers a menu of actions on the order line selected in the order item list: show its price,
 * comment or discount, or enter a line discount. init builds the menu, adding entries only when a
 * line is selected, then displays it and makes this state current. processReply maps the chosen
 * key to an action. The show actions open a message box and then refresh the edit order status;
 * for the comment action that refresh happens in processReply. Setting a discount hands control to
 * the line discount edit state instead.
 */
package si.quasara.mobile.orderman.state;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.mobile.orderman.OrdermanStateMachine;
import si.quasara.mobile.orderman.command.input.InputCommand;
import si.quasara.mobile.orderman.gui.OrderItemsList;
import si.quasara.mobile.orderman.gui.OrderLineDTO;
import si.quasara.mobile.orderman.gui.SimpleList;

public class OrderEditFunctionsOrdermanState extends OrdermanState {
    /**
     * Keys that processReply compares the selected name against, so each key must match what init
     * adds to the list.
     */
    private static final String FUNCTION_SHOW_PRICE = "show_price";
    private static final String FUNCTION_SHOW_COMMENT = "show_comment";
    private static final String FUNCTION_SHOW_DISCOUNT = "show_discount";
    private static final String FUNCTION_SET_DISCOUNT = "set_discount";

    /**
     * Replaced by a new list on every init call, so entries from an earlier selection never carry
     * over.
     */
    public SimpleList lineFunctionList;

    public OrderEditFunctionsOrdermanState(OrdermanStateMachine ordermanStateMachine) {
        super(ordermanStateMachine);
    }


    public void init() {
        lineFunctionList = new SimpleList(I18n.i18n("OrdermanStateMachine.ChooseFunction", "Choose function"), getOrdermanID());
        // add functions only when a line is selected
        if (OrderItemsList.getList(getOrdermanID()).getSelectedOrderLine() != null) {
            // Show price for all line types
            lineFunctionList.add(FUNCTION_SHOW_PRICE, I18n.i18n("OrdermanStateMachine.ShowPrice", "Show price"));
            lineFunctionList.add(FUNCTION_SHOW_COMMENT, I18n.i18n("OrdermanStateMachine.ShowComment", "Show comment"));
            lineFunctionList.add(FUNCTION_SHOW_DISCOUNT, "Prikaži popust");
            lineFunctionList.add(FUNCTION_SET_DISCOUNT, I18n.i18n("Orderman.OrderLineEditSetDiscountFunc", "Line discount"));
        }

        // With no line selected the list is still displayed, just without entries.
        lineFunctionList.display("FunctionList display");

        ordermanStateMachine.gotoState(this);
    }

    @Override
    public void processReply(InputCommand inputCommand) {
        // Order line edit functions
        String function = lineFunctionList.getSelectedName(inputCommand);
        // A null selection is only logged, with no refresh or state change, so this state stays
        // current.
        if (function == null) {
            LOG.error("functionList - item selection is NULL");

        } else if (function.equals(FUNCTION_SHOW_PRICE)) {
            // order chooser - show price
            LOG.debug("OrderChooser - show price.");
            showPriceOfSelectedLine();
        } else if (function.equals(FUNCTION_SHOW_COMMENT)) {
            // order chooser - show comment
            LOG.debug("OrderChooser - show comment");
            // This helper does not refresh the status itself, unlike the price and discount
            // helpers, so the refresh follows it here.
            showCommentOfSelectedLine();
            // re-init order status display
            ordermanStateMachine.editOrderState.initStatus();
        } else if (function.equals(FUNCTION_SET_DISCOUNT)) {
            // order chooser - set discount
            LOG.debug("OrderChooser - set line discount");
            // No status refresh here; control moves to the line discount edit state.
            showNumericDiscountInput();
        } else if (function.equals(FUNCTION_SHOW_DISCOUNT)) {
            // order chooser - show discount
            LOG.debug("OrderChooser - show discount");
            showDiscountOfSelectedLine();

        } else {
            // quit - re-init order status display
            ordermanStateMachine.editOrderState.initStatus();
        }
    }

    /**
     * Show price of selected line.
     * Works for any type of line.
     */
    private void showPriceOfSelectedLine() {
        // Assumes a selected line exists, which holds when the entry was added because init found
        // a selected line.
        OrderLineDTO line = getSelectedLine();
        messageBox(
                line.getName(),
                I18n.i18n("OrdermanStateMachine.Price", "Price:") + "  " + I18n.i18n(line.getPrice())
        );
        ordermanStateMachine.editOrderState.initStatus();
    }

    /**
     * Show numeric discount input on the selected line.
     */
    private void showNumericDiscountInput() {
        // The discount value is entered and applied in that state, not here.
        ordermanStateMachine.orderLineDiscountEditState.initState();
    }

    /**
     * Show comment of selected line.
     * Works for any type of line.
     */
    public void showCommentOfSelectedLine() {
        OrderLineDTO line = getSelectedLine();
        // getComment must not return null, since isEmpty is called on it directly; an empty
        // comment shows the no-comment text.
        if (line.getComment().isEmpty()) {
            messageBox(
                    line.getName(),
                    I18n.i18n("OrdermanStateMachine.NoCommentOnLine", "This line has no comment.")
            );
        } else {
            messageBox(
                    line.getName(),
                    I18n.i18n("OrdermanStateMachine.Comment", "Comment:") + "  " + line.getComment()
            );
        }
    }

    private void showDiscountOfSelectedLine() {
        OrderLineDTO line = getSelectedLine();
        final Discount discount = line.getDiscount();
        // A null discount and a zero discount both show the no-discount text.
        if(discount != null && discount.isNotZero()) {
            messageBox(
                    I18n.i18n("OrdermanStateMachine.LineDiscountCaption", "Line discount"),
                    I18n.i18n("OrdermanStateMachine.LineDiscount", "Discount:") + " "  + discount.getPercentage() + "%"
            );
        } else {
            messageBox(
                    I18n.i18n("OrdermanStateMachine.LineDiscountCaption", "Line discount"),
                    I18n.i18n("OrdermanStateMachine.NoLineDiscount", "No line discount.")
            );
        }
        // Returns to the edit order status display after the message box, as the price action
        // does.
        ordermanStateMachine.editOrderState.initStatus();
    }

    /**
     * Reads the selection from the device's item list on every call rather than caching it, so it
     * reflects the current selection.
     */
    public OrderLineDTO getSelectedLine() {
        OrderItemsList list = OrderItemsList.getList(getOrdermanID());
        return list.getSelectedOrderLine();
    }


}
