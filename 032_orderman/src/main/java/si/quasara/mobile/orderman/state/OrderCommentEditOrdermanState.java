/*
 * Edits the free-text comment of the order selected in the order list. initState fills an
 * alphanumeric panel with the current comment and switches the state machine here. Each reply is
 * fed to the panel. Once the text is confirmed, it is stored on the order loaded from the session.
 * Result codes 0, -1 and -2 return to the order list, while any other result keeps this state
 * active.
 */
package si.quasara.mobile.orderman.state;

import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.StringUtils;
import si.quasara.mobile.orderman.OrdermanServerIntegration;
import si.quasara.mobile.orderman.OrdermanStateMachine;
import si.quasara.mobile.orderman.command.input.InputCommand;
import si.quasara.mobile.orderman.gui.AlphanumericPanel;
import si.quasara.mobile.orderman.gui.OrderList;

public class OrderCommentEditOrdermanState extends OrdermanState {
    private AlphanumericPanel commentPanel = AlphanumericPanel.create(getOrdermanID());

    public OrderCommentEditOrdermanState(OrdermanStateMachine ordermanStateMachine) {
        super(ordermanStateMachine);
    }

    public void initState() {
        // A null comment is shown as an empty string, so the panel starts blank instead of
        // failing.
        commentPanel.init(I18n.i18n("Orderman.OrderComment", "Order comment:"), StringUtils.emptyIfNull(OrderList.getList(getOrdermanID()).getSelectedOrder().getComment()));

        ordermanStateMachine.gotoState(this);
    }


    @Override
    public void processReply(InputCommand inputCommand) {
        switch (commentPanel.processInput(inputCommand)) {
            // text confirmed
            case 0:
                LOG.debug("orderDescription - description edited: " + commentPanel.getText() + "");
                // The order is fetched by the selected order's id from the current Hibernate
                // session, and that entity receives the new text.
                SalesOrder order = (SalesOrder) getSession().get(SalesOrder.class, OrderList.getList(getOrdermanID()).getSelectedOrder().getId());
                OrdermanServerIntegration.setOrderComment(order, commentPanel.getText());

                ordermanStateMachine.orderListState.initState();
                break;
            // input cancelled
            case -1:
                ordermanStateMachine.orderListState.initState();
                break;
            // Handled like a cancel: no comment is saved and the order list is shown again.
            case -2:
                ordermanStateMachine.orderListState.initState();
                break;
            // Any other result leaves this state current, so further key input keeps going to the
            // panel.
            default:
                break;
        }
    }
}
