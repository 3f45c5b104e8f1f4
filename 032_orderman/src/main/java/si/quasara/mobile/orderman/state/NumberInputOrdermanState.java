/*
 * Lets the user type a quantity for the selected order line on a numeric panel. initState shows
 * the panel with a prompt and switches the state machine here. processReply then reads the panel's
 * reply. Command 3 confirms and sets the line quantity, while commands 4 and 5 drop a line whose
 * quantity is still zero. Every reply, including a null one, ends by re-initialising the edit
 * order status display.
 */
package si.quasara.mobile.orderman.state;

import java.math.BigDecimal;

import si.quasara.common.i18n.I18n;
import si.quasara.mobile.orderman.OrdermanStateMachine;
import si.quasara.mobile.orderman.command.input.InputCommand;
import si.quasara.mobile.orderman.gui.NumericPanel;
import si.quasara.mobile.orderman.gui.OrderItemsList;
import si.quasara.mobile.orderman.gui.OrderLineDTO;

public class NumberInputOrdermanState extends OrdermanState {

    /**
     * Panel for numeric input.
     */
    private NumericPanel numericPanel = new NumericPanel(getOrdermanID());

    public NumberInputOrdermanState(OrdermanStateMachine ordermanStateMachine) {
        super(ordermanStateMachine);
    }

    /**
     * The panel is shown before this state becomes current, with msg as its prompt.
     */
    public void initState(String msg) {
        showNumberInputScreen(msg);
        ordermanStateMachine.gotoState(this);
    }

    @Override
    public void processReply(InputCommand inputCommand) {
        // number chooser reply
        LOG.debug("numericChooser - manual quantity selected");

        // When this is null, no line is touched and only the status display is refreshed.
        InputCommand.NumericReply numericReply = numericPanel.getNumericReply(inputCommand);
        if (numericReply != null) {

            // handle reply
            OrderLineDTO item = OrderItemsList.getList(getOrdermanID()).getSelectedOrderLine();

            // 3 = confirm
            if (numericReply.command == 3) {

                // prevent decimal input for not-decimal items
                if (!item.isQuantityDecimal() && numericReply.value.longValue() != numericReply.value.doubleValue()) {

                    // Decimal check example: 2.5 gives longValue 2 and doubleValue 2.5, so it is
                    // rejected for items that are not quantity-decimal. 3.0 passes because both
                    // values are 3.
                    messageBox(
                            "Info",
                            I18n.i18n("Orderman.QtyMustNotBeDecimal", "Quantity must not be decimal.")
                    );

                } else {
                    // set quantity
                    OrderItemsList.getList(getOrdermanID()).setOrderLineQty(getSession(), numericReply.value);
                }

            } else if (numericReply.command == 4 || numericReply.command == 5) {// 4=esc 5=key
                // remove lastly added empty line (edit order line)
                if (item.getQuantity().compareTo(BigDecimal.ZERO) == 0) {
                    // Only a zero-quantity line is removed, so escaping from a line that already
                    // has a quantity keeps it unchanged.
                    OrderItemsList.getList(getOrdermanID()).removeLastlyAddedLine();
                }
            }
        }

        // editOrderState - re-init order status display
        ordermanStateMachine.editOrderState.initStatus();
    }

    /**
     * Also callable on its own to redisplay the panel without changing the current state.
     */
    public void showNumberInputScreen(String msg) {
        numericPanel.show(msg);
    }

}
