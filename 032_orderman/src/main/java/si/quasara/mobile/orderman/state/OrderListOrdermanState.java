/*
 * Shows the order list for one orderman device and routes the user's input on it. All initState
 * overloads end in initState(GuiCommand, long), which verifies the preloader checksum, queues the
 * drawn list and makes this the current state. processReply turns the input into a button text
 * with getButtonText and dispatches it to issuing a receipt, adding an order, the functions menu,
 * editing, highlighting a line or exiting. A UserException from any handler is shown as an error,
 * and the user returns to the order chooser. Other states read the current selection through
 * getSelectedTableEntry and getSelectedOrder.
 */
package si.quasara.mobile.orderman.state;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.dao.PosOrderTableEntry;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.common.UserException;
import si.quasara.mobile.orderman.OrdermanStateMachine;
import si.quasara.mobile.orderman.command.CommandQueue;
import si.quasara.mobile.orderman.command.input.InputCommand;
import si.quasara.mobile.orderman.command.output.GuiCommand;
import si.quasara.mobile.orderman.gui.OrderList;

/**
 * Prikazovalnik narocil.
 *
 */
public class OrderListOrdermanState extends OrdermanState {
	
	public OrderListOrdermanState(OrdermanStateMachine ordermanStateMachine) {
		super(ordermanStateMachine);
	}
	
    /**
     * Obravnava vhod uporabnika pri listi prikazanih narocil.
     *
     * @param inputCommand - vhodna komanda.
     */
	@Override
	public void processReply(InputCommand inputCommand) throws OrdermanStateMachine.SellingNotInProgressException {
		try {
			String pressedButtonText = getButtonText(inputCommand);
			// Ugotovi tip reply-a
			if ("\u20ac".equals(pressedButtonText)) { // izstavi racun
				handleIssueReceiptAction();
			} else if ("+".equals(pressedButtonText)) {   // dodaj narocilo
				handleAddOrderAction();
			} else if ("F".equals(pressedButtonText)) {   // funkcije
				handleFunctionAction();
			} else if ("++".equals(pressedButtonText) || I18n.i18n("OrderList.Edit", "edit").equals(pressedButtonText)) { // odpri narocilo
				handleEditOrderAction();
			} else if ("internal".equals(pressedButtonText)) {  // linija
				handleLineSelected();
			} else if ("close".equals(pressedButtonText) || "exit".equals(pressedButtonText)) {
				handleCloseOrExitAction();
			} else {  // iz sistemskih funkcij
				// Also catches "reload" from a page change and "" from unrecognised input. For
				// example, a page change gives "reload", matches no branch above and ends in a
				// full redraw through handleOtherAction.
				handleOtherAction();
			}
		} catch (UserException ex) {
			messageBox(si.quasara.common.i18n.I18n.i18n("Orderman.Error", "Error"), ex.getLocalizedMessage());
			// Vrnemo se na seznam narocil
			ordermanStateMachine.disableButtonsAndInitOrderChooser();
		}
	}

	/**
	 * Only queues the highlight of the touched line and keeps this state current, so the next
	 * button acts on that row.
	 */
	private void handleLineSelected() {
		CommandQueue.sendOutput(
			OrderList.getList(getOrdermanID()).highlightSelectedLine(),
			"OrderList.highlightSelectedLine"
		);
	}

	private void handleOtherAction() {
		LOG.debug("OrderChooser - other action.");
		ordermanStateMachine.orderListState.initState();
	}

	private void handleCloseOrExitAction() {
		LOG.debug("OrderChooser - close or exit.");
		ordermanStateMachine.exitState.initStatus();
	}

	/**
	 * An order with a pending transfer cannot be edited until it is accepted. Otherwise the edit
	 * state starts with the selected order's id and 0.
	 */
	private void handleEditOrderAction() throws OrdermanStateMachine.SellingNotInProgressException {
		ordermanStateMachine.checkSellingInProgress();
		if (OrderList.getList(getOrdermanID()).getSelectedOrder().getTransferTargetUsername() != null) {
			messageBox(
				I18n.i18n("OrdermanError", "Error"),
				I18n.i18n("OrdermanStateMachine.SelectedOrderIsInProcessOfTransfer", "Selected order is in process of transfer and must be first accepted.")
			);
			// Vrnemo se na seznam narocil
			ordermanStateMachine.disableButtonsAndInitOrderChooser();
		} else {
			LOG.debug("OrderChooser - open Order (odpri).");
			ordermanStateMachine.editOrderState.initStatus(OrderList.getList(getOrdermanID()).getSelectedOrder().getId(), 0);
		}
	}

	private void handleFunctionAction() throws OrdermanStateMachine.SellingNotInProgressException {
		LOG.debug("OrderChooser - function (F)");
		ordermanStateMachine.orderListFunctionsState.initState();
	}

	private void handleAddOrderAction() throws OrdermanStateMachine.SellingNotInProgressException {
		LOG.debug("OrderChooser - add Order.");
		ordermanStateMachine.selectServicePointState.initState();
	}

	/**
	 * When canPrintReceipt refuses the order, no receipt is issued and the chooser is
	 * reinitialised instead.
	 */
	private void handleIssueReceiptAction() throws OrdermanStateMachine.SellingNotInProgressException {
		ordermanStateMachine.checkSellingInProgress();
		long orderId = OrderList.getList(getOrdermanID()).getSelectedOrder().getId();
		if (ordermanStateMachine.canPrintReceipt(orderId)) {
			LOG.debug("OrderChooser - print receipt (\u20ac)");
			OrderList.getList(getOrdermanID()).getSelectedOrder().getServicePoints();
			ordermanStateMachine.issueReceipt(orderId, false);
		} else {
			// Vrnemo se na seznam narocil
			ordermanStateMachine.disableButtonsAndInitOrderChooser();
		}
	}

	/**
	 * Inicializira - prikaze seznam narocil.
	 *
	 * @param allorders - ali kaze vsa narocila ali samo prvivzeta
	 */
	public void initState(boolean allorders) {
		// Stores the flag on the device's shared OrderList, which the functions menu and the merge
		// state also read, before redrawing.
		OrderList.getList(getOrdermanID()).allorders = allorders;
		initState();
	}

	/**
	 * Inicializira - prikaze seznam narocil.
	 */
	public void initState() {
		// Defaults to no GUI command and order id 0.
		initState(null);
	}

	/**
	 * Inicializira - prikaze seznam narocil.
	 */
	public void initState(GuiCommand c) {
		initState(c, 0);
	}

   	/**
   	 * Inicializira - prikaze seznam narocil.
   	 */
   	public void initState(GuiCommand c, long orderID) {
        // Preveri checksum, mogoce je treba updateati.
        ordermanStateMachine.preloader.verifyChecksumAndUpdate();
        // Narisemo seznam.
        OrderList orderList = OrderList.getList(getOrdermanID());
		// After the preloader checksum check, the list is drawn with the given command, session,
		// current username and order id, and the output is queued before switching state.
		CommandQueue.sendOutput(
			orderList.draw(c, getSession(), ordermanStateMachine.getUsername(), orderID), 
			"OrderList draw"
		);
        ordermanStateMachine.gotoState(this);
    }

    /**
     * Vrne niz (text) gumba, ki je bil pritisnjen.
     */
	private String getButtonText(InputCommand commandIn) {
        // Maps the OrderList input code to a text. LINE gives "internal", BUTTON gives the touched
        // button's text, PAGECHANGE gives "reload", PAGECLOSE gives "close", and anything else
        // gives "".
        int keycode = OrderList.getList(getOrdermanID()).processInput(commandIn);
        if (keycode == OrderList.LINE) {
            return "internal";
        } else if (keycode == OrderList.BUTTON) {
            return OrderList.getList(getOrdermanID()).buttonTouched;
        } else if (keycode == OrderList.PAGECHANGE) {
            return "reload";
        } else if (keycode == OrderList.PAGECLOSE) {
            return "close";	
        }
        return "";
    }
	
    /**
     * Vrne izbrano vrstico seznama narocil kot tabelo.
     */
	public si.quasara.blagajna.order.dao.PosOrderTableEntry getSelectedTableEntry() {
        return OrderList.getList(getOrdermanID()).getSelectedOrder();
    }
	
	/**
	 * Vrne izbrano narocilo.
	 */
	public SalesOrder getSelectedOrder() {
		// Requires a selected row, because getSelectedTableEntry returns null when there is none.
		return ordermanStateMachine.getSalesOrder(getSelectedTableEntry().getId());
	}
}
