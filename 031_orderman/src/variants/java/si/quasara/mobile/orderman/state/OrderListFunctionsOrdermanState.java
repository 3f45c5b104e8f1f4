/*
 * Presents a menu of order-list functions on an Orderman device and carries out the one the
 * operator picks. initState checks that selling is in progress and builds the menu from the
 * selected order's transfer state, the list's all-orders flag, the external invoicing plugin and
 * development mode. It then displays the menu and makes this the current state. processReply maps
 * the chosen key to a handler. Each handler either hands control to another state's initState,
 * calls the server and returns to the order chooser, or changes the list mode and redraws the
 * list. The functionList field is shared between the two calls, so initState must run before
 * processReply. An OrderNotValidException from assertOrderValid is caught in processReply and
 * sends the device back to the order chooser.
 */
package si.quasara.mobile.orderman.state;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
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
 * The unchecked warning comes from the cast of the Class returned by Class.forName in
 * handleExternalInvoicingAction.
 */
@SuppressWarnings("unchecked")
public class OrderListFunctionsOrdermanState extends OrdermanState {

    /**
     * Built anew on every initState and read by processReply to turn the device reply into a key;
     * before the first initState it is null.
     */
    private SimpleList functionList;

    public OrderListFunctionsOrdermanState(OrdermanStateMachine ordermanStateMachine) {
        super(ordermanStateMachine);
    }

    /**
     * The menu has three shapes. With no selected order, only the list-mode toggle, invoice
     * payment, printer test and the development-mode item appear. With an order whose transfer
     * target is this user, Accept transfer is added in front of those. Any other selected order
     * gets the full set of order functions.
     */
    public void initState() throws OrdermanStateMachine.SellingNotInProgressException {
        ordermanStateMachine.checkSellingInProgress();
        functionList = new SimpleList(I18n.i18n("OrdermanOrderListFunctionsOrdermanState.SelectFunction", "Select function"), getOrdermanID());

        PosOrderTableEntry selectedOrder = ordermanStateMachine.getSelectedOrder();
        if (selectedOrder != null) {
            String transferTargetUsername = selectedOrder.getTransferTargetUsername();
            // A pending transfer addressed to the current user offers only acceptance, so no other
            // function on that order is listed.
            if (transferTargetUsername != null && transferTargetUsername.equals(ordermanStateMachine.getUsername())) {
                functionList.add("accept_transfer", I18n.i18n("OrdermanStateMachine.FunctionAcceptTransfer", "Accept transfer"));
            } else {
                functionList.add("zamenjava_mize", I18n.i18n("OrdermanStateMachine.FunctionChangeTable", "Change table"));
                functionList.add("discount_order", I18n.i18n("OrdermanStateMachine.FunctionOrderDiscount", "Order discount"));
                functionList.add("cancel_discount", I18n.i18n("OrdermanStateMachine.FunctionRemoveDiscount", "Remove discount"));
                functionList.add("split_order", I18n.i18n("OrdermanStateMachine.FunctionSplitOrder", "Split order"));
                functionList.add("merge_order", I18n.i18n("OrdermanStateMachine.FunctionMergeOrder", "Merge order"));
                functionList.add("comment_order", I18n.i18n("OrdermanStateMachine.FunctionCommentOrder", "Order comment"));
                // A null target means no transfer is pending, so Transfer is offered. Any other
                // target, which is not this user at this point, offers Cancel transfer instead.
                if (transferTargetUsername == null) {
                    functionList.add("transfer_order", I18n.i18n("OrdermanStateMachine.FunctionTransferOrder", "Transfer order"));
                } else {
                    functionList.add("cancel_transfer", I18n.i18n("OrdermanStateMachine.FunctionCancelTransfer", "Cancel transfer"));
                }
                functionList.add("original_invoice", I18n.i18n("OrdermanStateMachine.FunctionOriginalInvoice", "Original invoice"));
                ExternalInvoicingPlugin externalInvoicingPlugin = ExternalInvoicingPluginFactory.getPlugin();
                // The item is listed only when a plugin exists and supplies action text; its key
                // "external_invoicing" is handled by handleExternalInvoicingAction.
                if (externalInvoicingPlugin != null && externalInvoicingPlugin.getOrdermanActionText() != null) {
                    functionList.add("external_invoicing", externalInvoicingPlugin.getOrdermanActionText());
                }
                functionList.add("dispatch_document", I18n.i18n("OrdermanStateMachine.FunctionDispatchDocument", "Dispatch document"));
                functionList.add("print_order", I18n.i18n("OrdermanStateMachine.PrintOrder", "Print order"));
                functionList.add("print_informative_invoice", I18n.i18n("OrdermanStateMachine.PrintInformativeInvoice", "Print info. invoice"));
            }
        }
        // The toggle offers the opposite of the current mode: while the list shows only this
        // user's orders it offers All orders, and the reverse.
        if (!OrderList.getList(getOrdermanID()).allorders) {
            functionList.add("vsa_narocila", I18n.i18n("OrdermanStateMachine.FunctionAllOrders", "All orders"));
        } else {
            functionList.add("moja_narocila", I18n.i18n("OrdermanStateMachine.FunctionMyOrders", "My orders"));
        }
        functionList.add("invoice_payment", I18n.i18n("OrdermanStateMachine.FunctionInvoicePayment", "Invoice payment"));
        functionList.add("test_printerja", I18n.i18n("OrdermanStateMachine.FunctionPrinterTest", "Printer test"));
        if (Application.isDevelopmentMode()) {
            functionList.add("throw_exception", I18n.i18n("OrdermanStateMachine.FunctionThrowException", "Throw exception"));
        }
        // The list is displayed before the state switch, so the following reply from the device is
        // routed to this state's processReply.
        functionList.display("FunctionList display");
        ordermanStateMachine.gotoState(this);
    }

    @Override
    public void processReply(InputCommand inputCommand) throws OrdermanStateMachine.SellingNotInProgressException {
        try {
            // A null key, a "cancel" key and an unknown key all lead back to the order list,
            // through handleNull, handleCancel or handleInvalidSelection.
            String selectedItem = functionList.getSelectedName(inputCommand);
            if (selectedItem == null) {
                handleNull();
            } else if (selectedItem.equals("zamenjava_mize")) {
                handleChangeServicePoint();
            } else if (selectedItem.equals("discount_order")) {
                handleEditOrderDiscount();
            } else if (selectedItem.equals("cancel_discount")) {
                handleCancelDiscount();
            } else if (selectedItem.equals("split_order")) {
                handleSplitOrder();
            } else if (selectedItem.equals("merge_order")) {
                handleMergeOrder();
            } else if (selectedItem.equals("comment_order")) {
                handleEditOrderComment();
            } else if (selectedItem.equals("transfer_order")) {
                handleTransferOrder();
            } else if (selectedItem.equals("cancel_transfer")) {
                handleCancelTransfer();
            } else if (selectedItem.equals("accept_transfer")) {
                handleAcceptTransfer();
            } else if (selectedItem.equals("test_printerja")) {
                handlePrinterTest();
            } else if (selectedItem.equals("vsa_narocila")) {
                handleAllOrders();
            } else if (selectedItem.equals("moja_narocila")) {
                handleMyOrders();
            } else if (selectedItem.equals("invoice_payment")) {
                handleChangeInvoicePayment();
            } else if (selectedItem.equals("original_invoice")) {
                handleIssueOriginalInvoice();
            } else if (selectedItem.equals("dispatch_document")) {
                handleIssueDispatchDocument();
            } else if (selectedItem.equals("external_invoicing")) {
                handleExternalInvoicingAction();
            } else if (selectedItem.equals("print_order")) {
                handlePrintOrder();
            } else if (selectedItem.equals("print_informative_invoice")) {
                handlePrintInformativeInvoice();
            } else if (selectedItem.equals("cancel")) {
                handleCancel();
            } else if (selectedItem.equals("throw_exception")) {
                throwTestException();
            } else {
                handleInvalidSelection();
            }
        } catch (OrderNotValidException e) {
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
     * The plugin is read again here instead of being kept from initState; the menu item only
     * exists when getPlugin returned a plugin then.
     */
    private void handleExternalInvoicingAction() throws OrdermanStateMachine.SellingNotInProgressException {
        ordermanStateMachine.checkSellingInProgress();
        ExternalInvoicingPlugin plugin = ExternalInvoicingPluginFactory.getPlugin();
        String className = plugin.getOrdermanStateClassName();
        // the plugin names the state class it provides; instantiate it reflectively
        try {
            // The class named by the plugin must extend ExternalInvoicingActionOrdermanState and
            // have a public constructor that takes an OrdermanStateMachine; otherwise one of the
            // exceptions below is raised.
            Class<ExternalInvoicingActionOrdermanState> clazz = (Class<ExternalInvoicingActionOrdermanState>) Class.forName(className);
            Constructor<? extends ExternalInvoicingActionOrdermanState> constructor = clazz.getConstructor(OrdermanStateMachine.class);
            ExternalInvoicingActionOrdermanState state = constructor.newInstance(ordermanStateMachine);
            state.init();
        } catch (ClassNotFoundException e) {
            // Reflection failures are rethrown unchecked, so processReply does not catch them.
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            // The InvocationTargetException from newInstance is passed to
            // ExceptionUtils.unwrapInvocationTargetException and the result is thrown.
            throw ExceptionUtils.unwrapInvocationTargetException(e);
        }
    }

    /**
     * Listed only in development mode. The exception leaves processReply, which catches only
     * OrderNotValidException.
     */
    private void throwTestException() {
        throw new RuntimeException("Throwing test exception");
    }

    private void handleIssueOriginalInvoice() throws OrdermanStateMachine.SellingNotInProgressException {
        ordermanStateMachine.issueOriginalInvoice(getSelectedOrderId());
    }

    /**
     * Takes the id from this device's OrderList selection, not from
     * ordermanStateMachine.getSelectedOrder(), which initState consulted.
     */
    private long getSelectedOrderId() {
        return OrderList.getList(ordermanStateMachine.getOrdermanID()).getSelectedOrder().getId();
    }

    private void handleIssueDispatchDocument() throws OrdermanStateMachine.SellingNotInProgressException {
        ordermanStateMachine.issueDispatchDocument(getSelectedOrderId());
    }

    /**
     * This is the entry that assertOrderValid checks.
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
     * Works on the last invoice the current user issued in the current sales interval. With none,
     * it shows a message and redraws the list. Otherwise it titles the payment chooser with that
     * invoice's number and switches to it.
     */
    private void handleChangeInvoicePayment() {
        LOG.debug("functionList - sprememba plačila na zadnjem računu ");
        Invoice lastInvoice = OrdermanServerIntegration.findLastIssuedInvoiceByCurrentUserInCurrentSalesInterval(getSession());
        if (lastInvoice == null) {
            messageBox("Info", I18n.i18n("OrderListFunctionsOrdermanState.NoBIllWasIssued", "No bill was issued yet in the current sale period."));
            ordermanStateMachine.orderListState.initState();
        } else {
            ordermanStateMachine.paymentMethodChooserState.paymentMethodChooser(I18n.i18n("OrderListFunctionsOrdermanState.ChooseKindOfPayment", "Choose kind of payment for") + " " + lastInvoice.getNumber());
            ordermanStateMachine.gotoState(ordermanStateMachine.paymentMethodChooserState);
        }
    }

    /**
     * No privilege check here: narrowing the list to the user's own orders is always allowed.
     */
    private void handleMyOrders() {
        LOG.debug("functionList - prikaži moja naročila.");
        OrderList.getList(getOrdermanID()).allorders = false;
        ordermanStateMachine.orderListState.initState();
    }

    /**
     * Without EDIT_OTHER_USERS_ORDERS the flag stays unchanged and an error box is shown. The list
     * is redrawn in both cases.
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
        ordermanStateMachine.getPrintingHelper().performPrintingTest();
    }

    /**
     * The transfer is accepted on the server, then the device returns to the order chooser.
     */
    private void handleAcceptTransfer() {
        LOG.debug("functionList - sprejmi prenos.");
        assertOrderValid();
        SalesOrder order = getSelectedOrder();
        OrdermanServerIntegration.acceptOrderTransfer(order, getSession());
        ordermanStateMachine.disableButtonsAndInitOrderChooser();
    }

    /**
     * Resolves the selected list entry's id to the full SalesOrder through the state machine.
     */
    private SalesOrder getSelectedOrder() {
        long orderId = OrderList.getList(getOrdermanID()).getSelectedOrder().getId();
        return ordermanStateMachine.getSalesOrder(orderId);
    }

    private void handleNull() {
        LOG.error("functionList - item selection is NULL");
        ordermanStateMachine.orderListState.initState();
    }

    /**
     * This and the following handlers validate the order, then hand control to a dedicated state.
     * That state's initState decides what is shown next.
     */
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

    /**
     * Discounts are removed right away for the selected order, with no further state, then the
     * order chooser is shown again.
     */
    private void handleCancelDiscount() {
        LOG.debug("functionList - odstrani popuste.");
        assertOrderValid();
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

    /**
     * Cancels the pending transfer on the server and returns to the order chooser.
     */
    private void handleCancelTransfer() {
        LOG.debug("functionList - prekliči prenos.");
        assertOrderValid();
        SalesOrder order = getSelectedOrder();
        OrdermanServerIntegration.cancelTransfer(order, getSession());
        ordermanStateMachine.disableButtonsAndInitOrderChooser();
    }

    /**
     * Passes when no table entry is selected. It throws only when an entry exists and orderValid
     * reports false for its id, and processReply turns that into a return to the order chooser.
     */
    private void assertOrderValid() {
        PosOrderTableEntry selectedOrder = getSelectedTableEntry();
        if (selectedOrder != null && !ordermanStateMachine.orderValid(selectedOrder.getId())) {
            throw new OrderNotValidException();
        }
    }

    /**
     * Used only as a control-flow signal between assertOrderValid and the catch in processReply;
     * it carries no message or data.
     */
    private static class OrderNotValidException extends RuntimeException {
    }

}
