/*
 * Hands the selected order over to another user. initState fetches every user except the current
 * one, keeps that list in a field and sends a list dialog built from it. processReply reads the
 * chosen line back as an index into that same stored list, so initState must run first and the
 * list must stay unchanged between the two calls. Whatever the reply, control returns to the order
 * list.
 */
package si.quasara.mobile.orderman.state;

import java.util.List;

import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.common.i18n.I18n;
import si.quasara.mobile.orderman.OrdermanServerIntegration;
import si.quasara.mobile.orderman.OrdermanStateMachine;
import si.quasara.mobile.orderman.command.CommandQueue;
import si.quasara.mobile.orderman.command.input.InputCommand;
import si.quasara.mobile.orderman.command.output.GuiCommand;
import si.quasara.mobile.orderman.gui.OrderList;
import si.quasara.mobile.orderman.util.Escape;

public class OrderTransferOrdermanState extends OrdermanState {
    
	private static final String LIST_NAME = "USR2";
	private List<String> allUsersWithoutCurrentUser;
	
	public OrderTransferOrdermanState(OrdermanStateMachine stateMachine) {
		super(stateMachine);
	}

	public void initState() {
		allUsersWithoutCurrentUser = OrdermanServerIntegration.getAllUsersWithoutCurrentUser(getSession(), ordermanStateMachine.getUsername());
		GuiCommand gui = new GuiCommand(getOrdermanID());
		gui.addEscape(Escape.init_toolbar(255,0,255,255,0));
		gui.addEscape(Escape.dlistfile_open(LIST_NAME,I18n.i18n("Orderman.SelectUser","Select user")));
		for (String user : allUsersWithoutCurrentUser) {
			gui.addEscape(Escape.listfile_entry(user));
		}
		gui.addEscape(Escape.listfile_close());
		gui.addEscape(Escape.listfile_show(LIST_NAME,false));
		gui.addEscape(Escape.get_string());
		CommandQueue.sendOutput(gui, "UserList show");
		ordermanStateMachine.gotoState(this);
	}

	public void processReply(InputCommand inputCommand) {
        // A reply from any other list is logged and ignored, and a cancel is skipped silently; in
        // both cases the order list is shown again below.
        if (!inputCommand.isReplyFromList(LIST_NAME)) {
            LOG.error("orderTransfer ERROR:  wrong reply from List");
        } else if (!inputCommand.cancelPressedOnList()) {
            
        	int keyval = inputCommand.getKeyCodes(254).get(0);
			String targetUser = allUsersWithoutCurrentUser.get(keyval - 1);
            LOG.debug("orderTransfer - target User selected: " + targetUser + "");
            long orderId = OrderList.getList(getOrdermanID()).getSelectedOrder().getId();
            SalesOrder order = ordermanStateMachine.getSalesOrder(orderId);
			OrdermanServerIntegration.transferOrder(targetUser, order, getSession());
        }
        ordermanStateMachine.orderListState.initState();
	}
}
