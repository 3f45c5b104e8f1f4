/*
 * Specialises the shared discount edit state for a whole order. It reports DiscountType.ORDER and
 * supplies the prompt text. A confirmed numeric reply passes the entered percentage and the
 * selected order's id to the state machine. A null reply or any other command returns to the order
 * chooser.
 */
package si.quasara.mobile.orderman.state;

import java.math.BigDecimal;

import si.quasara.common.i18n.I18n;
import si.quasara.mobile.orderman.OrdermanStateMachine;
import si.quasara.mobile.orderman.command.input.InputCommand;
import si.quasara.mobile.orderman.gui.OrderList;

/**
 * Edits the discount percentage of the selected order.
 */
public class OrderDiscountEditOrdermanState extends AbstractDiscountEditOrdermanState {
    public OrderDiscountEditOrdermanState(OrdermanStateMachine ordermanStateMachine) {
        super(ordermanStateMachine);
    }

    @Override
    protected DiscountType getDiscountType() {
        return DiscountType.ORDER;
    }

    @Override
    protected void handleNumericReply(InputCommand.NumericReply numericReply) {
        // Both a null reply and every command other than 3 take the return path, so no discount is
        // applied unless the value is confirmed.
        if (numericReply != null && numericReply.command == 3) { // 3 = confirm
            BigDecimal percentage = numericReply.value;
            long orderId = OrderList.getList(getOrdermanID()).getSelectedOrder().getId();

            ordermanStateMachine.setDiscountOnOrder(percentage, orderId);
        } else {
            returnAction();
        }
    }

    @Override
    protected void returnAction() {
        // Shared by the cancel path of handleNumericReply and any caller in the base class.
        ordermanStateMachine.disableButtonsAndInitOrderChooser();
    }

    @Override
    protected String getTitleText() {
        return I18n.i18n("Orderman.EnterDiscount", "Enter discount (%)");
    }
}
