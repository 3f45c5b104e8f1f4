/*
 * Shows the functions menu for the order list and carries out the function the user picks.
 * initState checks that selling is in progress, then builds a SimpleList whose entries depend on
 * the selected order's transfer state, the list's all-orders flag, the room transfer plugin and
 * development mode, displays it and makes this the current state. processReply maps the chosen
 * entry key to one handler. Handlers either move to another state held by the shared state
 * machine, or call the server integration and then redraw the order list. Order handlers first run
 * assertOrderValid, whose OrderNotValidException is caught in processReply to return to the order
 * chooser.
 */
package si.quasara.mobile.orderman.state;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.cashregister.externalinvoicing.RoomTransferPlugin;
import si.quasara.blagajna.order.dao.PosOrderTableEntry;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.ExceptionUtils;
import si.quasara.mobile.orderman.OrdermanServerIntegration;
import si.quasara.mobile.orderman.OrdermanStateMachine;
import si.quasara.mobile.orderman.command.input.InputCommand;
import si.quasara.mobile.orderman.gui.OrderList;
import si.quasara.mobile.orderman.gui.SimpleList;

/**
 * User je izbral funkcije na seznamu narocil in se zdaj kazejo funkcije, ki
 * so na voljo.
 */
public class OrderListFunctionsOrdermanState extends OrdermanState {
	
    /**
     * Built fresh on each initState and read by processReply, so initState must run before a reply
     * is processed.
     */
    private SimpleList functionList;

	public OrderListFunctionsOrdermanState(OrdermanStateMachine ordermanStateMachine) {
		super(ordermanStateMachine);
	}

	/**
	 * Inicilizira funkcije, ki jih ponujam pri seznamu narocil.
	 */
	public void initState() throws OrdermanStateMachine.SellingNotInProgressException {
		// Checked before anything is built, so a SellingNotInProgressException leaves the previous
		// state and list untouched.
		ordermanStateMachine.checkSellingInProgress();
		functionList = new SimpleList(I18n.i18n("OrdermanOrderListFunctionsOrdermanState.SelectFunction", "Select function"), getOrdermanID());
		PosOrderTableEntry selectedOrder = ordermanStateMachine.getSelectedOrder();
		// Without a selected order, only the list-wide entries added after this block are offered
		// (all or my orders, invoice payment, printer test and the development entry).
		if (selectedOrder != null) {
			String transferTargetUsername = selectedOrder.getTransferTargetUsername();
			// The null check guards equals. If the order is being transferred to another user,
			// control falls to the else branch, which then offers cancel_transfer instead of
			// transfer_order.
			if (transferTargetUsername != null && transferTargetUsername.equals(ordermanStateMachine.getUsername())) {
				// Ce je naročilo prenešeno na moje polje, je za to naročilo dovoljena samo funkcija sprejemanja predaje
				functionList.add("accept_transfer", I18n.i18n("OrdermanStateMachine.FunctionAcceptTransfer", "Accept transfer"));
			} else {
				// V vseh ostalih primerih imamo na voljo vse funkcije.
				functionList.add("zamenjava_mize", I18n.i18n("OrdermanStateMachine.FunctionChangeTable", "Change table"));
				functionList.add("discount_order", I18n.i18n("OrdermanStateMachine.FunctionOrderDiscount", "Order discount"));
				functionList.add("cancel_discount", I18n.i18n("OrdermanStateMachine.FunctionRemoveDiscount", "Remove discount"));
				functionList.add("split_order", I18n.i18n("OrdermanStateMachine.FunctionSplitOrder", "Split order"));
				functionList.add("merge_order", I18n.i18n("OrdermanStateMachine.FunctionMergeOrder", "Merge order"));
				functionList.add("comment_order", I18n.i18n("OrdermanStateMachine.FunctionCommentOrder", "Order comment"));
				// A null transfer target means no transfer is pending, so a new transfer may
				// start. Otherwise only cancelling the pending one is offered.
				if (transferTargetUsername == null) {
					functionList.add("transfer_order", I18n.i18n("OrdermanStateMachine.FunctionTransferOrder", "Transfer order"));
				} else {
					functionList.add("cancel_transfer", I18n.i18n("OrdermanStateMachine.FunctionCancelTransfer", "Cancel transfer"));
				}
				functionList.add("original_invoice", I18n.i18n("OrdermanStateMachine.FunctionOriginalInvoice", "Original invoice"));
				RoomTransferPlugin roomTransferPlugin = ExternalInvoicingPluginFactory.getRoomTransferPlugin();
				// The plugin decides whether its action exists: a null text hides the entry, and a
				// non-null text is used directly as the label without I18n.
				if (roomTransferPlugin.getOrdermanActionText() != null) {
					functionList.add("external_invoicing", roomTransferPlugin.getOrdermanActionText());
				}
				functionList.add("dispatch_document", I18n.i18n("OrdermanStateMachine.FunctionDispatchDocument", "Dispatch document"));
				functionList.add("print_order", I18n.i18n("OrdermanStateMachine.PrintOrder", "Print order"));
				functionList.add("print_informative_invoice", I18n.i18n("OrdermanStateMachine.PrintInformativeInvoice", "Print info. invoice"));
			}
		}
		// The entry offers the view opposite to the current one. For example, with allorders false
		// the user sees "All orders", and choosing it runs handleAllOrders.
		if (OrderList.getList(getOrdermanID()).allorders == false) {
			functionList.add("vsa_narocila", I18n.i18n("OrdermanStateMachine.FunctionAllOrders", "All orders"));
		} else {
			functionList.add("moja_narocila", I18n.i18n("OrdermanStateMachine.FunctionMyOrders", "My orders"));
		}
		functionList.add("invoice_payment", I18n.i18n("OrdermanStateMachine.FunctionInvoicePayment", "Invoice payment"));
		functionList.add("test_printerja", I18n.i18n("OrdermanStateMachine.FunctionPrinterTest", "Printer test"));
		// The throw_exception entry is only added in development mode, so processReply can only
		// receive that key there.
		if (Application.isDevelopmentMode()) {
			functionList.add("throw_exception", I18n.i18n("OrdermanStateMachine.FunctionThrowException", "Throw exception"));
		}
		functionList.display("FunctionList display");
		// Called after display so this state becomes current and its processReply handles the
		// user's choice from the list just shown.
		ordermanStateMachine.gotoState(this);
	}

	/**
	 * Obravnava odgovor (reply s strani uporabnika pri listi funkcij.
	 *
	 * @param commandIn - komanda na vhodu
	 */
    @Override
	public void processReply(InputCommand commandIn) throws OrdermanStateMachine.SellingNotInProgressException {
		try {
			// The keys compared below must match those added in initState. A null result, "cancel"
			// and any unknown key all end by redrawing the order list.
			String item = functionList.getSelectedName(commandIn);
			if (item == null) {
				handleNull();
			} else if (item.equals("zamenjava_mize")) {
				handleChangeServicePoint();
			} else if (item.equals("discount_order")) {
				handleEditOrderDiscount();
			} else if (item.equals("cancel_discount")) {
				handleCancelDiscount();
			} else if (item.equals("split_order")) {
				handleSplitOrder();
			} else if (item.equals("merge_order")) {
				handleMergeOrder();
			} else if (item.equals("comment_order")) {
				handleEditOrderComment();
			} else if (item.equals("transfer_order")) {
				handleTransferOrder();
			} else if (item.equals("cancel_transfer")) {
				handleCancelTransfer();
			} else if (item.equals("accept_transfer")) {
				handleAcceptTransfer();
			} else if (item.equals("test_printerja")) {
				handlePrinterTest();
			} else if (item.equals("vsa_narocila")) {
				handleAllOrders();
			} else if (item.equals("moja_narocila")) {
				handleMyOrders();
			} else if (item.equals("invoice_payment")) {
				handleChangeInvoicePayment();
			} else if (item.equals("original_invoice")) {
				handleIssueOriginalInvoice();
			} else if (item.equals("dispatch_document")) {
				handleIssueDispatchDocument();
			} else if (item.equals("external_invoicing")) {
				handleExternalInvoicingAction();
			} else if (item.equals("print_order")) {
				handlePrintOrder();
			} else if (item.equals("print_informative_invoice")) {
				handlePrintInformativeInvoice();
			} else if (item.equals("cancel")) {
				handleCancel();
			} else if (item.equals("throw_exception")) {
				throwTestException();
			} else {
				handleInvalidSelection();
			}
		} catch (OrderNotValidException e) {   // Order is no longer active - return to order list
			// Reached when assertOrderValid finds the selected order no longer valid. The handler
			// stops before changing anything, and the user goes back to the order chooser.
			ordermanStateMachine.disableButtonsAndInitOrderChooser();		
		}
	}

	private void handlePrintInformativeInvoice() {
		ordermanStateMachine.printInformativeInvoice(getSelectedOrderId());
	}

	private void handlePrintOrder() {
		ordermanStateMachine.printOrder(getSelectedOrderId());
	}

	/**
	 * The plugin names a state class that must have a public constructor taking
	 * OrdermanStateMachine. It is instantiated reflectively and its init() takes over the display.
	 */
	private void handleExternalInvoicingAction() throws OrdermanStateMachine.SellingNotInProgressException {
		ordermanStateMachine.checkSellingInProgress();
		RoomTransferPlugin roomTransferPlugin = ExternalInvoicingPluginFactory.getRoomTransferPlugin();
		String className = roomTransferPlugin.getOrdermanStateClassName();
		try {
			Class<ExternalInvoicingActionOrdermanState> clazz = (Class<ExternalInvoicingActionOrdermanState>) Class.forName(className);
			Constructor<? extends ExternalInvoicingActionOrdermanState> constructor = clazz.getConstructor(OrdermanStateMachine.class);
			ExternalInvoicingActionOrdermanState state = constructor.newInstance(ordermanStateMachine);
			state.init();
		} catch (ClassNotFoundException e) {
			// Reflective lookup and instantiation failures are wrapped unchecked. An
			// InvocationTargetException from the constructor is instead passed to
			// ExceptionUtils.unwrapInvocationTargetException, and the result is thrown.
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw ExceptionUtils.unwrapInvocationTargetException(e);
		}
	}

	private void throwTestException() {
		// This exception is not caught by processReply, which only handles OrderNotValidException,
		// so it propagates to the caller.
		throw new RuntimeException("Throwing test exception");
	}

	private void handleIssueOriginalInvoice() throws OrdermanStateMachine.SellingNotInProgressException {
		ordermanStateMachine.issueOriginalInvoice(getSelectedOrderId());
	}

	/**
	 * Assumes a selected order exists. initState offers the entries that use this only inside the
	 * selectedOrder != null branch.
	 */
	private long getSelectedOrderId() {
		return OrderList.getList(ordermanStateMachine.getOrdermanID()).getSelectedOrder().getId();
	}

	private void handleIssueDispatchDocument() throws OrdermanStateMachine.SellingNotInProgressException {
		ordermanStateMachine.issueDispatchDocument(getSelectedOrderId());
	}

	/**
	 * Same selection as OrderList.getSelectedOrder, reached through orderListState. Returns null
	 * when nothing is selected.
	 */
	private PosOrderTableEntry getSelectedTableEntry() {
		return ordermanStateMachine.orderListState.getSelectedTableEntry();	
	}

	private void handleInvalidSelection() {
		LOG.debug("functionList - napačna izbira");
		ordermanStateMachine.orderListState.initState();
	}

	private void handleCancel() {
		LOG.debug("functionList - izbira prekinjena (cancel) ");
		ordermanStateMachine.orderListState.initState();
	}


	/**
	 * Works on the last invoice the current user issued in the current sales interval, not on the
	 * selected order. With none, it shows a message and redraws the list. Otherwise it opens the
	 * payment method chooser titled with that invoice number and makes it current.
	 */
	private void handleChangeInvoicePayment() {
		LOG.debug("functionList - sprememba plačila na zadnjem računu ");
		Invoice lastInvoice = OrdermanServerIntegration.findLastIssuedInvoiceByCurrentUserInCurrentSalesInterval(getSession());
		if (lastInvoice == null) {
			messageBox(
				"Info",
				I18n.i18n("OrderListFunctionsOrdermanState.NoBIllWasIssued", "No bill was issued yet in the current sale period.")
			);
			ordermanStateMachine.orderListState.initState();
		} else {
			ordermanStateMachine.paymentMethodChooserState.paymentMethodChooser(
				I18n.i18n("OrderListFunctionsOrdermanState.ChooseKindOfPayment", "Choose kind of payment for") + " " + lastInvoice.getNumber()
			);
			ordermanStateMachine.gotoState(ordermanStateMachine.paymentMethodChooserState);
		}
	}

    private void handleMyOrders() {
		LOG.debug("functionList - prikaži moja naročila.");
		OrderList.getList(getOrdermanID()).allorders = false;
		ordermanStateMachine.orderListState.initState();
    }

    /**
     * Only users with EDIT_OTHER_USERS_ORDERS may switch the shared OrderList to all orders.
     * Without it the flag stays unchanged and an error is shown. The list is redrawn in both
     * cases.
     */
    private void handleAllOrders() {
		if (User.currentUser().hasPrivilege(Privilege.EDIT_OTHER_USERS_ORDERS)) {
			LOG.debug("functionList - prikaži vsa naročila.");
			OrderList.getList(getOrdermanID()).allorders = true;
		} else {
			LOG.error("functionList - prikaži vsa naročila - Error no privilege");
			messageBox(I18n.i18n("Orderman.Error", "Error"), I18n.i18n("OrderListFunctionsOrdermanState.UserDoesntHavePrivilegeToEditOtherUsersOrders", "User doesn't have the privilege to edit other user's order."));
		}
		ordermanStateMachine.orderListState.initState();
    }

    private void handlePrinterTest() {
		LOG.debug("functionList - test tiskalnika.");
		// Neither redraws nor calls gotoState, so this state stays current after the test print.
		ordermanStateMachine.getPrintingHelper().performPrintingTest();
    }

	/**
	 * Offered only when the order's transfer target is the current user. After the server accepts
	 * the transfer, the user returns to the order chooser.
	 */
	private void handleAcceptTransfer() {
		LOG.debug("functionList - sprejmi prenos.");
		assertOrderValid();
		SalesOrder order = getSelectedOrder();
		OrdermanServerIntegration.acceptOrderTransfer(order, getSession());
		ordermanStateMachine.disableButtonsAndInitOrderChooser();
	}
	
	/**
	 * Loads the full SalesOrder for the id of the selected list row, whereas getSelectedTableEntry
	 * returns only the row.
	 */
	private SalesOrder getSelectedOrder() {
		long orderId = OrderList.getList(getOrdermanID()).getSelectedOrder().getId();
		return ordermanStateMachine.getSalesOrder(orderId);
	}

	private void handleNull() {
		LOG.error("functionList - item selection is NULL");
		ordermanStateMachine.orderListState.initState();
	}

	private void handleChangeServicePoint() {
		LOG.debug("functionList - zamenjava mize.");
		assertOrderValid();
		ordermanStateMachine.changeServicePointState.initState(ordermanStateMachine);
	}

	private void handleEditOrderDiscount() {
		LOG.debug("functionList - popust na naročilo.");
		assertOrderValid();
		ordermanStateMachine.orderDiscountEditState.initState();
	}
	
	private void handleCancelDiscount() {
		LOG.debug("functionList - odstrani popuste.");
		assertOrderValid();
		// Removes the discounts by the selected order's id, then returns to the chooser so the
		// redrawn list reflects the change.
		ordermanStateMachine.removeAllDiscounts(OrderList.getList(getOrdermanID()).getSelectedOrder().getId());
		ordermanStateMachine.disableButtonsAndInitOrderChooser();
	}

	private void handleSplitOrder() {
		LOG.debug("functionList - razdeli naročilo.");
		assertOrderValid();
		ordermanStateMachine.orderSplitState.initState();
	}
	
	private void handleMergeOrder() {
		LOG.debug("functionList - združi naročili.");
		assertOrderValid();
		ordermanStateMachine.orderMergeState.initState();
	}
	
	private void handleEditOrderComment() {
		LOG.debug("functionList - opomba naročila.");
		assertOrderValid();
		ordermanStateMachine.orderCommentEditState.initState();
	}
	
	private void handleTransferOrder() {
		LOG.debug("functionList - prenos naročila.");
		assertOrderValid();
		ordermanStateMachine.orderTransferState.initState();
	}
	
	private void handleCancelTransfer() {
		LOG.debug("functionList - prekliči prenos.");
		assertOrderValid();
		SalesOrder order = getSelectedOrder();
		OrdermanServerIntegration.cancelTransfer(order, getSession());
		ordermanStateMachine.disableButtonsAndInitOrderChooser();
	}
	
	/**
	 * Passes silently when no row is selected. Throws OrderNotValidException only when orderValid
	 * reports the selected id as not valid.
	 */
	private void assertOrderValid() {
		PosOrderTableEntry selectedOrder = getSelectedTableEntry();
		if (selectedOrder != null) {
			if (!ordermanStateMachine.orderValid(selectedOrder.getId())) {
				throw new OrderNotValidException();
			}
		}
	}
	
	/**
	 * Unchecked signal between assertOrderValid and processReply. It carries no message and is
	 * never shown to the user.
	 */
	private static class OrderNotValidException extends RuntimeException {
		
	}
}
