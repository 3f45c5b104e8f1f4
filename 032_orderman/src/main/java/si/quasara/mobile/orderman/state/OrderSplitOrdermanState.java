/*
 * Drives the order-splitting screen. initState starts the split list for the order selected in the
 * order list, draws it with the menu card disabled and makes this the active state. processReply
 * first checks that the order is still valid, then turns the raw input into a reply word through
 * orderSplit_reply and acts on it: moving quantities, saving both orders, refreshing or
 * highlighting lines, or leaving. The split list is looked up by orderman ID on every call, so the
 * state and the list share it through that ID.
 */
package si.quasara.mobile.orderman.state;

import si.quasara.common.UserException;
import si.quasara.common.i18n.I18n;
import si.quasara.mobile.orderman.OrdermanStateMachine;
import si.quasara.mobile.orderman.command.CommandQueue;
import si.quasara.mobile.orderman.command.input.InputCommand;
import si.quasara.mobile.orderman.gui.OrderItemsList;
import si.quasara.mobile.orderman.gui.OrderList;
import si.quasara.mobile.orderman.gui.OrderSplitList;
import si.quasara.mobile.orderman.preloader.Preloader;

public class OrderSplitOrdermanState extends OrdermanState {
   
	public OrderSplitOrdermanState(OrdermanStateMachine stateMachine) {
		super(stateMachine);
	}

	public void initState() {
		OrderSplitList itemlist = OrderSplitList.getList(getOrdermanID());
		// getSelectedOrder() is dereferenced directly, so an order must be selected in the order
		// list before this state is entered.
		itemlist.start(getSession(), ordermanStateMachine.getUsername(), getOrdermanID(), OrderList.getList(getOrdermanID()).getSelectedOrder().getId());
		CommandQueue.sendOutput(OrderSplitList.getList(getOrdermanID()).draw(Preloader.getLoader(getOrdermanID()).menucard.disableMenuCard()), "OrderSplitList draw + disable Menucard");
		ordermanStateMachine.gotoState(this);
	}

	@Override
	public void processReply(InputCommand inputCommand) {
		OrderSplitList splitList = OrderSplitList.getList(getOrdermanID());
		// The order may have become invalid since the list was started, so every reply is checked
		// first and nothing is dispatched if it fails.
		if (!ordermanStateMachine.orderValid(splitList.orderID)) {
			LOG.debug("OrderSplit - invalid order choosen.");
			ordermanStateMachine.disableButtonsAndInitOrderChooser();
			return;
		}
		String rep = orderSplit_reply(inputCommand);
		// Per the log text, '++' increases and '--' decreases the split quantity, and each redraws
		// the list.
		if (rep.equals("++")) {
			LOG.debug("OrderSplit - increase qty (drag right)");
			splitList.moveForth();
			CommandQueue.sendOutput(splitList.draw(),"OrderSplitList draw");
		} else if (rep.equals("--")) {
			LOG.debug("OrderSplit - decrease qty (drag left)");
			splitList.moveBack();
			CommandQueue.sendOutput(splitList.draw(),"OrderSplitList draw");
		} else if (rep.equals(I18n.i18n("OrderItemsList.Save", "save"))) { // [Shrani]
			// Both sides must hold items. If either is empty, the error is shown and the list is
			// redrawn, and the state stays active so the user can keep moving items.
			if (splitList.sourceEmpty()) {
				messageBox(I18n.i18n("Orderman.Error", "Error"), I18n.i18n("Orderman.OriginalOrderIsEmptyAndCanNotBeSaved", "Original order is empty and can not be saved."));
				CommandQueue.sendOutput(splitList.draw(),"OrderSplitList draw");
				return;
			}
			if (splitList.destinationEmpty()) {
				messageBox(I18n.i18n("Orderman.Error", "Error"), I18n.i18n("Orderman.NewOrderIsEmptyAndCanNotBeSaved", "New order is empty and can not be saved."));
				CommandQueue.sendOutput(splitList.draw(),"OrderSplitList draw");
				return;
			}
			LOG.debug("OrderSplit - close (OK)");
			// A UserException from saving is shown, but the return to the order list below runs in
			// either case.
			try {
				splitList.closeAndSave(getSession(), String.valueOf(getOrdermanID()), ordermanStateMachine.getUsername());
			} catch (UserException ex) {
				messageBox(I18n.i18n("Orderman.Error", "Error"), ex.getLocalizedMessage());
			}
			ordermanStateMachine.orderListState.initState(
					ordermanStateMachine.disableMenucardAndToolbarCommand(), splitList.orderID);
		} else if (rep.equals("markerselected")) {
			CommandQueue.sendOutput(splitList.refresh(),"OrderSplitList refresh");
		} else if (rep.equals("lineselected")) {
			CommandQueue.sendOutput(splitList.highlightSelectedLine(),"OrderSplitList highlight selected line");
		} else if (rep.equals("close") || rep.equals("exit")) {
			LOG.debug("OrderSplit - exit (X or Izh)");
			ordermanStateMachine.disableButtonsAndInitOrderChooser();
		} else {
			// Anything else, including 'reload' from page changes and other keys, just redraws.
			CommandQueue.sendOutput(splitList.draw(),"OrderSplitList draw");	
		}
	}

	/**
	 * Maps the keycode from processInput to a reply word. LINE becomes 'markerselected' or
	 * 'lineselected', BUTTON gives the touched button's label, PAGECHANGE and OTHERKEY give
	 * 'reload', and PAGECLOSE or any other code gives 'close'.
	 */
	public String orderSplit_reply(InputCommand input) {
		int keycode = OrderSplitList.getList(getOrdermanID()).processInput(input);
		if (keycode == OrderItemsList.LINE) {
			if (OrderSplitList.getList(getOrdermanID()).isMarkerLineSelected())
			{
				return "markerselected";
			}
			else
			{
				return "lineselected";
			}
		} else {
			if (keycode==OrderSplitList.BUTTON) {
				return OrderSplitList.getList(getOrdermanID()).buttonTouched;
			} else {
				if (keycode==OrderSplitList.PAGECHANGE) {
					return "reload";
				} else {
					if (keycode==OrderSplitList.PAGECLOSE) {
						return "close";
					} else {
						if (keycode==OrderSplitList.OTHERKEY) {
							return "reload";
						} else {
							return "close";
						}
					}
				}
			}
		}
	}    
}
