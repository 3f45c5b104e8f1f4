/*
 * Runs the server-side dialogue for one handheld ordering device. Each input command is handled
 * under a lock inside its own Hibernate session and transaction, then sent either to a
 * device-level handler (power-on, status, Bluetooth) or to the current state object, which
 * gotoState replaces. The state objects are built once in the constructor and call back into this
 * class for shared work: order checks, receipts, dispatch documents, discounts, printing to a
 * Bluetooth or POS printer, and screen output through CommandQueue. Per-thread Globals are rebuilt
 * for every command around the fresh session, so the current user and workstation are resolved
 * lazily from the stored username and device id. A stale-data conflict rolls back and returns the
 * device to the order list, while any other exception rolls back, marks the machine terminated and
 * removes it.
 */
package si.quasara.mobile.orderman;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.StaleObjectStateException;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.GlobalsProvider;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.ProductDiscountExceededException;
import si.quasara.blagajna.common.exception.AdvantikExceptionReportSubmitter;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.OrderPrintUtils;
import si.quasara.blagajna.order.PrintInformativeInvoiceActionHandler;
import si.quasara.blagajna.order.dao.OrderLineDAO;
import si.quasara.blagajna.order.dao.PosOrderTableEntry;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.SalesDocument;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.printabledocument.PrintableDocument;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.sale.data.SalesIntervalManager;
import si.quasara.blagajna.till.TillUtils;
import si.quasara.blagajna.user.EmploymentValidator;
import si.quasara.blagajna.user.WorkLogUtils;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.NullUser;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.integration.AddDefaultPaymentOrderDecorator;
import si.quasara.integration.AddPaymentSalesOrderDecorator;
import si.quasara.integration.ErrorHandler;
import si.quasara.integration.ServerIntegration;
import si.quasara.mobile.orderman.command.CommandQueue;
import si.quasara.mobile.orderman.command.input.InputCommand;
import si.quasara.mobile.orderman.command.input.InputCommandType;
import si.quasara.mobile.orderman.command.output.GuiCommand;
import si.quasara.mobile.orderman.gui.OrderList;
import si.quasara.mobile.orderman.preloader.Preloader;
import si.quasara.mobile.orderman.sol.gui.CallBack;
import si.quasara.mobile.orderman.state.ChangeServicePointOrdermanState;
import si.quasara.mobile.orderman.state.DescriptionChooserOrdermanState;
import si.quasara.mobile.orderman.state.DiscountConfirmOrdermanState;
import si.quasara.mobile.orderman.state.EnterPasswordOrdermanState;
import si.quasara.mobile.orderman.state.ExitOrdermanState;
import si.quasara.mobile.orderman.state.NumberInputOrdermanState;
import si.quasara.mobile.orderman.state.OrderCommentEditOrdermanState;
import si.quasara.mobile.orderman.state.OrderDiscountEditOrdermanState;
import si.quasara.mobile.orderman.state.OrderEditFunctionsOrdermanState;
import si.quasara.mobile.orderman.state.OrderEditOrdermanState;
import si.quasara.mobile.orderman.state.OrderLineDiscountEditOrdermanState;
import si.quasara.mobile.orderman.state.OrderListFunctionsOrdermanState;
import si.quasara.mobile.orderman.state.OrderListOrdermanState;
import si.quasara.mobile.orderman.state.OrderMergeOrdermanState;
import si.quasara.mobile.orderman.state.OrderSplitOrdermanState;
import si.quasara.mobile.orderman.state.OrderTransferOrdermanState;
import si.quasara.mobile.orderman.state.OrderlineCommentEditOrdermanState;
import si.quasara.mobile.orderman.state.OrdermanState;
import si.quasara.mobile.orderman.state.PartySelectorOrdermanState;
import si.quasara.mobile.orderman.state.PaymentMethodForReceiptOrdermanState;
import si.quasara.mobile.orderman.state.PaymentMethodOrdermanState;
import si.quasara.mobile.orderman.state.ProductChooserOrdermanState;
import si.quasara.mobile.orderman.state.SelectServicePointOrdermanState;
import si.quasara.mobile.orderman.state.SelectUserOrdermanState;
import si.quasara.mobile.orderman.state.YesNoOrdermanDialogState;
import si.quasara.mobile.orderman.util.Escape;

 public class OrdermanStateMachine {
    public static final Logger LOG = Logger.getLogger(OrdermanStateMachine.class);
    /**
     * One instance of each screen state is built per machine, handed this machine, and reused on
     * every visit. The fields are public, so any code holding the machine can switch to them.
     */
    public SelectUserOrdermanState selectUserState;
    public EnterPasswordOrdermanState enterPasswordState;
    public OrderListOrdermanState orderListState;
    public OrderListFunctionsOrdermanState orderListFunctionsState;
    public OrderTransferOrdermanState orderTransferState;
    public OrderEditOrdermanState editOrderState;
    public OrderEditFunctionsOrdermanState orderEditFunctionsState;
    public PaymentMethodForReceiptOrdermanState paymentMethodForReceiptState;
    public OrderMergeOrdermanState orderMergeState;
    public PaymentMethodOrdermanState paymentMethodChooserState;
    public OrderCommentEditOrdermanState orderCommentEditState;
    public OrderSplitOrdermanState orderSplitState;
    public DescriptionChooserOrdermanState descriptionChooserState;
    public NumberInputOrdermanState numberInputChooserState;
    public OrderDiscountEditOrdermanState orderDiscountEditState;
    public OrderLineDiscountEditOrdermanState orderLineDiscountEditState;
    public DiscountConfirmOrdermanState discountConfirmState;
    public OrderlineCommentEditOrdermanState orderlineCommentEditState;
    public SelectServicePointOrdermanState selectServicePointState;
    public ChangeServicePointOrdermanState changeServicePointState;
    public ProductChooserOrdermanState chooseProductState;
    public ExitOrdermanState exitState;
    public PartySelectorOrdermanState partySelectorOrdermanState;
    /**
     * Open only while a command is being processed: startProcessing sets it, and
     * commitTransactionAndCloseSession or rollbackAndCloseSession set it back to null, so
     * getSession returns null between commands.
     */
    private Session session;
    /**
     * Empty means nobody is logged in on this device; MyGlobals resolves the current user from
     * this name on demand.
     */
    private String username = "";
    /**
     * Current screen state; process2 forwards ordinary input to it. It is null until something
     * enters a state, and process2 treats null by opening the user selection screen.
     */
    public OrdermanState state;
    private PrintingHelper printingHelper = new PrintingHelper(this);
    public Preloader preloader;
    /**
     * Set by handleUnexpectedException and never cleared in this class; once true, process ignores
     * every further command for this device.
     */
    private boolean terminated;
    /**
     * One-shot permission for the next message-box result: processMessageBoxResponse drops such a
     * result unless this is true, and clears it after letting one through.
     */
    private boolean handleMessageBoxResponse;
    private static final int KEYB_STRING_INSTR_MODE_MSG_BOX_TERMINATED = 0x10;
    /**
     * Both firmware numbers are parsed from the power-on instruction and kept for the lifetime of
     * the machine.
     */
    private int firmwareMajorVersion;
    private int firmwareMinorVersion;
    /**
     * Device id from the constructor. It is used to look up the device's preloader, order list and
     * workstation record, and to address every GuiCommand.
     */
    private Integer ordermanID;

    /**
     * Creates every state with a back reference to this machine but enters none of them, so state
     * stays null and the first ordinary command is answered by selectUserState.initState().
     */
    public OrdermanStateMachine(int ordermanID) {
        super();
        this.ordermanID = ordermanID;
        selectUserState = new SelectUserOrdermanState(this);
        enterPasswordState = new EnterPasswordOrdermanState(this);
        orderListState = new OrderListOrdermanState(this);
        orderListFunctionsState = new OrderListFunctionsOrdermanState(this);
        orderTransferState = new OrderTransferOrdermanState(this);
        editOrderState = new OrderEditOrdermanState(this);
        orderEditFunctionsState = new OrderEditFunctionsOrdermanState(this);
        paymentMethodForReceiptState = new PaymentMethodForReceiptOrdermanState(this);
        orderMergeState = new OrderMergeOrdermanState(this);
        paymentMethodChooserState = new PaymentMethodOrdermanState(this);
        orderCommentEditState = new OrderCommentEditOrdermanState(this);
        orderSplitState = new OrderSplitOrdermanState(this);
        descriptionChooserState = new DescriptionChooserOrdermanState(this);
        numberInputChooserState = new NumberInputOrdermanState(this);
        orderDiscountEditState = new OrderDiscountEditOrdermanState(this);
        orderLineDiscountEditState = new OrderLineDiscountEditOrdermanState(this);
        discountConfirmState = new DiscountConfirmOrdermanState(this);
        orderlineCommentEditState = new OrderlineCommentEditOrdermanState(this);
        selectServicePointState = new SelectServicePointOrdermanState(this);
        changeServicePointState = new ChangeServicePointOrdermanState(this);
        chooseProductState = new ProductChooserOrdermanState(this);
        exitState = new ExitOrdermanState(this);
        partySelectorOrdermanState = new PartySelectorOrdermanState(this);
    }

    public int getOrdermanID() {
        if (ordermanID == null) {
            throw new IllegalStateException("ordermanID is not initialized yet!");
        }
        return ordermanID;
    }

    /**
     * Runs no initialisation and sends nothing to the device; it only changes where process2
     * forwards the next input.
     */
    public void gotoState(OrdermanState state) {
        this.state = state;
    }

    /**
     * Serialises commands for this device. Each one gets a new session and transaction, and
     * whatever happens, the finally block commits a transaction still open and closes the session.
     * A StaleObjectStateException leaves the machine usable, while any other exception terminates
     * it.
     */
    public synchronized void process(
            InputCommand inputCommand) {
        if (terminated) {
            LOG.info("This ordermanStateMachine is terminated. The orderman must be rebooted!");
            return;
        }
        startProcessing();
        try {
            process2(inputCommand);
        } catch (StaleObjectStateException ex) {
            LOG.error("Stale", ex);
            handleStaleObjectStateException();
        } catch (Exception ex) {
            handleUnexpectedException(ex);
        } finally {
            // After handleUnexpectedException the session is already null, so this only returns;
            // after a stale error it commits the fresh transaction that the handler opened.
            stopProcessing();
        }
    }

    protected void stopProcessing() {
        commitTransactionAndCloseSession();
    }

    protected void startProcessing() {
        createSessionAndBeginTransaction();
    }

    /**
     * @pre session opened and transaction with session begun
     */
    protected void process2(InputCommand inputCommand) {
        // Router and host login instructions are consumed here, before any globals or preloader
        // are set up.
        if (processStartupCommands(inputCommand)) {
            return;
        }
        // Binds per-thread Globals to this command's session, so the user and workstation lookups
        // made by the handlers below read through it.
        initGlobals();
        // At power-on the device's registration is checked before its preloader is built.
        if (inputCommand.inputCommandType != InputCommandType.ORDERMAN_POWER_ON_INSTR) {
            // For every other command the preloader is fetched again by device id, so the status
            // handler below works with the current loader.
            preloader = Preloader.getLoader(getOrdermanID());
        }
        switch (inputCommand.inputCommandType) {
            case BLUETOOTH_INSTR:
                printingHelper.handleBluetoothInstruction(inputCommand);
                break;
            case OM_STATUS_INSTR:
                preloader.handleStatusInstruction(inputCommand);
                break;
            case ORDERMAN_POWER_ON_INSTR:
                handlePowerOnInstruction(inputCommand);
                break;
            // Everything else is screen input for the current state. A
            // SellingNotInProgressException thrown while handling it becomes a message plus the
            // order list instead of reaching process.
            default:
                try {
                    OrdermanState state = getState();
                    if (state == null) //e.g. after unexpected exception
                    {
                        LOG.info("NULL state. Did I just recover from an unexpected exception? Initializing selectUserState!");
                        selectUserState.initState();
                    } else {
                        LOG.info("State: " + state.getClass().getSimpleName() + "");
                        // A message-box result that nobody asked for is swallowed here, so the
                        // state never takes it as input.
                        if (processMessageBoxResponse(inputCommand)) {
                            return;
                        }
                        state.processReply(inputCommand);
                    }
                } catch (SellingNotInProgressException ex) {
                    handleSellingNotInProgressException();
                }
        }
    }

    /**
     * Returns true when the input should be dropped. Only inputs in message-box-terminated mode
     * are examined: with the flag unset they are dropped; with it set, the flag is cleared and the
     * input goes on to the state. One setHandleMessageBoxResponse(true) therefore admits exactly
     * one result.
     */
    private boolean processMessageBoxResponse(InputCommand inputCommand) {
        if (inputCommand.isMode(KEYB_STRING_INSTR_MODE_MSG_BOX_TERMINATED)) {
            if (!handleMessageBoxResponse) {
                LOG.info("NOTE: ignoring messageBox response "
                        + "because ordermanStateMachine.handleMessageBoxResponse "
                        + "was not set to true");
                return true;
            } else {
                handleMessageBoxResponse = false;
            }
        }
        return false;

    }

    private boolean processStartupCommands(InputCommand inputCommand) {
        switch (inputCommand.inputCommandType) {
            case XMT_ROUTER_INSTR:
                return true;
            case HOST_LOGIN_INSTR:
                return true;
            default:
                return false;
        }
    }

    /**
     * Handles the checked exception from checkSellingInProgress: it shows the message, logs a
     * warning and returns to the order list with no order id passed.
     */
    public void handleSellingNotInProgressException() {
        messageBox("Info", I18n.i18n("OrdermanStateMachine.SaleIsNotInProgress", "Sale is not in progress. Start sale in cashdesk and then try again on handheld."));
        LOG.warn("SalesIntervalManager: sale is not in progress!");
        showOrderList();
    }

    protected void initGlobals() {
        initGlobals(getSession());
    }

    /**
     * Every call installs a new MyGlobals, so the user and workstation cached inside it last for
     * one command only and are looked up again with the next session.
     */
    public void initGlobals(Session session) {
        OrdermanGlobalsProvider.getInstance().setGlobalsForCurrentThread(new MyGlobals(session));
    }

    /**
     * Pairs with commitTransactionAndCloseSession; the handlers reached through process2 assume
     * this transaction is open.
     */
    protected void createSessionAndBeginTransaction() {
        setSession(HibernateUtils.createSession());
        getSession().beginTransaction();
    }

    /**
     * Returns quietly when the session is null, which is the case after handleUnexpectedException
     * has closed it. A transaction already committed elsewhere is not committed again, and the
     * session is closed even if the commit throws.
     */
    protected void commitTransactionAndCloseSession() {
        if (getSession() == null)
         {
            return;
        }
        try {
            if (!getSession().getTransaction().wasCommitted()) {
                getSession().getTransaction().commit();
            }
        } finally {
            closeSession();
        }
    }

    /**
     * Unlike commitTransactionAndCloseSession, this expects an open session and does not check for
     * null.
     */
    private void rollbackAndCloseSession() {
        getSession().getTransaction().rollback();
        closeSession();
    }

    protected void closeSession() {
        getSession().close();
        setSession(null);
    }

    /**
     * Failures while sending the report are only logged, so the rollback and shutdown below still
     * happen. Setting terminated makes process ignore the device from then on. The device shows a
     * fixed message before the machine is removed through CommandQueue.
     */
    protected void handleUnexpectedException(Exception ex) {
        LOG.error("Unexpected exception", ex);
        if (!Application.isDevelopmentMode()) {
            try {
                new AdvantikExceptionReportSubmitter().submitInBackground(ex, "ORDERMAN", null);
            } catch (Exception e) {
                LOG.error("Cannot send error report", e);
            }
        }
        rollbackAndCloseSession();
        terminated = true;
        showUnexpectedExceptionMessageAndDestroyStateMachine();
    }

    protected void showUnexpectedExceptionMessageAndDestroyStateMachine() {
        messageBox("Nepričakovana napaka", "Zgodila se je nepričakovana napaka.\r"
                + "Prosimo, ponovno se prijavite.");
        destroyStateMachine();
    }

    protected void destroyStateMachine() {
        CommandQueue.destroyStateMachine(this);
    }

    /**
     * Recovers without terminating. The failed transaction is discarded, a fresh session and
     * transaction are opened and handed to Globals because the previous session is now closed, and
     * the user sees a message before the order list returns with menu card and toolbar disabled.
     * The finally block in process then commits this new transaction.
     */
    private void handleStaleObjectStateException() {
        rollbackAndCloseSession();
        createSessionAndBeginTransaction();
        Globals.getInstance().setSession(getSession(), false);
        messageBox(
                I18n.i18n(
                "FormException.StaleObjectStateExceptionTitle",
                "Data out of date"),
                I18n.i18n(
                "FormException.StaleObjectStateExceptionMessage", "Somebody has saved " + "changes to edited object before you. You will have to try again."));
        disableButtonsAndInitOrderChooser();
    }

    private OrdermanState getState() {
        return this.state;
    }

    /**
     * Passes 0 as the selected order id, the same value the no-argument showOrderList uses.
     */
    public void disableButtonsAndInitOrderChooser() {
        disableButtonsAndInitOrderChooser(0);
    }

    /**
     * The disable command is sent before the list is drawn, so the menu card and toolbar are off
     * while the device shows its orders.
     */
    public void disableButtonsAndInitOrderChooser(long selectedOrderId) {
        CommandQueue.sendOutput(disableMenucardAndToolbarCommand(), "disableMenuCardAndToolbar");
        showOrderList(selectedOrderId);
    }

    private void handlePowerOnInstruction(InputCommand inputCommand) {
        this.firmwareMajorVersion = InputCommand.fromHex(inputCommand.getArg(), 0);
        this.firmwareMinorVersion = InputCommand.fromHex(inputCommand.getArg(), 1);

        //IMPORTANT: orderman is not registered in Advantik => user cannot use it!
        //no login or communication with server
        if (OrdermanServerIntegration.getMobileWorkstation(getSession(),
                String.valueOf(this.getOrdermanID())) == null) {
            // Without a workstation record the device gets only this message. No preloader, button
            // texts or login screen are set up, and the current state is left as it was.
            messageBox(
                    I18n.i18n("Orderman.Error",
                    "Error"), I18n.i18n("OrdermanStateMachine.OrdermanNotRegisteredInAdvantik",
                    "Orderman ni prijavljen v programu Advantik. Ni mogoče nadaljevati z delom."));
            return;
        }

        // The preloader is built once per machine, with a start-up notice shown while it loads;
        // later power-ons reuse it and only rerun the restart and checksum steps.
        if (preloader == null) {
            startupMessage();
            preloader = Preloader.getLoader(getOrdermanID());
        }
        LOG.info("ORDERMAN RESTARTED");

        preloader.handleOrdermanRestarted(inputCommand);

        // Pregled integritete pomnilnika
        preloader.verifyChecksumAndUpdate();

        // Button text initialization
        GuiCommand gui = new GuiCommand(this.getOrdermanID());
        // Default button captions and the number delimiter go to the device in one command before
        // the login screen is drawn, so they are in place for the screens that follow.
        gui.addEscape(
                Escape.set_default_yes_string(I18n.i18n("OrdermanStateMachine.default_yes_string", "   Yes   ")));
        gui.addEscape(
                Escape.set_default_no_string(I18n.i18n("OrdermanStateMachine.default_no_string", "  No   ")));
        gui.addEscape(
                Escape.set_default_ok_string(I18n.i18n("OrdermanStateMachine.default_confirm_string", " Potrdi ")));
        gui.addEscape(
                Escape.set_default_cancel_string(I18n.i18n("OrdermanStateMachine.default_cancel_string", "Prekliči")));
        gui.addEscape(
                Escape.set_default_multiplier_string(I18n.i18n("OrdermanStateMachine.default_qty_string", "Količina:")));
        gui.addEscape(Escape.set_default_delimiter_string(","));
        CommandQueue.sendOutput(gui, "Set default button texts");

        // User login (user select) Screen
        selectUserState.initState();
    }

    /**
     * Checked variant: process2 catches its exception and shows the not-in-progress message
     * together with the order list.
     */
    public void checkSellingInProgress() throws SellingNotInProgressException {
        if (!SalesIntervalManager.isSellingInProgress(getSession())) {
            throw new SellingNotInProgressException();
        }
    }

    /**
     * Unchecked variant with the same text, for callers that catch UserException and show its
     * message themselves.
     */
    public void checkSellingInProgress2() throws UserException {
        if (!SalesIntervalManager.isSellingInProgress(getSession())) {
            throw new UserException(I18n.i18n("OrdermanStateMachine.SaleIsNotInProgress", "Sale is not in progress. Start sale in cashdesk and then try again on handheld."));
        }
    }

    /**
     * Looks the user up by the stored username through the session field, then lets
     * EmploymentValidator decide. issueReceipt treats the exception either as a hard stop or as a
     * question to the user.
     */
    public void validateWorkingHours() throws EmploymentValidator.EmploymentValidatorException {
        User user = UserDAO.getInstance(session).findByUsername(username);
        EmploymentValidator.getInstance().validate(user, getSession());
    }

    /**
     * @pre check for selling in progress has been done
     */
    public boolean canPrintReceipt(long orderId) {
        // Checks run in this order, and the first failure shows its message and returns false:
        // till acquired by the user, then, for a real order, whether it is empty and whether the
        // selected order is being transferred. Order id 0 passes after the till check alone.
        // isOrderEmpty throws UserException for a missing order, and that exception is not caught
        // here.
        try {
            TillUtils.checkIfTillWasAcquired();
        } catch (UserException ue) {
            messageBox(
                    "Info", I18n.i18n("OrdermanStateMachine.User", "User ")
                    + getUsername() + " " + I18n.i18n(
                    "OrdermanStateMachine.DoesNotHaveTill", "does not have till aquired. It is not possible to issue bills."));
            LOG.warn("Till is not acquired for the user "
                    + getUsername() + " (Denarnica ni prevzeta)!");
            return false;
        }
        if (orderId == 0) {
            return true;
        }

        if (isOrderEmpty(orderId)) {
            messageBox(
                    I18n.i18n("Orderman.Error",
                    "Error"), I18n.i18n("Orderman.OrderIsEmptyCanNotIssueBill", "Order is empty, it is not possible to issue bill. Action is cancelled."));
            return false;
        }

        // This looks at the order currently selected in the device's OrderList, not at the order
        // found by orderId.
        if (isSelectedOrderMarkedForTransfer()) {
            messageBox(
                    I18n.i18n("Orderman.Error",
                    "Error"), I18n.i18n("OrdermanStateMachine.SelectedOrderIsInProcessOfTransfer",
                    "Selected order is in process of transfer and must be first accepted."));
            return false;
        }
        return true;
    }

    protected boolean isSelectedOrderMarkedForTransfer() {
        return (getSelectedOrder() != null) && getSelectedOrder().isMarkedForTransfer();
    }

    /**
     * Each device has its own OrderList, found by device id.
     */
    public PosOrderTableEntry getSelectedOrder() {
        return OrderList.getList(getOrdermanID()).getSelectedOrder();
    }

    /**
     * Steps run in order: wait out any POS blockade, show the printing notice, require the user to
     * be clocked in, create the invoice through OrdermanServerIntegration, run the callback, then
     * print with the configured number of bill copies. Errors reported to the ErrorHandler are
     * shown as a message box. A UserException from any step ends in a message and the order list
     * with menu card and toolbar disabled.
     */
    public void issueReceipt(long orderId, CallBack<Invoice> callBackAfterReceiptCreatedButNotYetPrinted,
            AddPaymentSalesOrderDecorator paymentOrderDecorator) {
        try {
            checkPOSBlockade();
            showPrintingNotice();

            checkUserClockedIn();

            Invoice invoice = OrdermanServerIntegration.createReceipt(
                    getSession(), orderId, User.currentUser(), new ErrorHandler() {
                        @Override
                        public void handleError(String message, Throwable cause) {
                            messageBox(I18n.i18n("Orderman.Error", "Error"), message);
                        }
                    }, paymentOrderDecorator, ServerIntegration.DEFAULT_AFTER_INVOICE_ISSUED_EXECUTOR);

            // The callback sees the invoice before printing, so anything it changes is part of
            // what printReceipt receives.
            if (callBackAfterReceiptCreatedButNotYetPrinted != null) {
                callBackAfterReceiptCreatedButNotYetPrinted.process(invoice);
            }

            // The invoice serves as both sales document and printable document, and the order is
            // taken from the invoice itself.
            printReceipt(
                    invoice, (SalesOrder) invoice.getOrder(), invoice, OrganizationUnitSettings.getInstance().getNumberOfBillInvoiceCopies());

        } catch (UserException ex) {
            messageBox(I18n.i18n("Orderman.Error", "Error"), ex.
                    getLocalizedMessage());
            disableButtonsAndInitOrderChooser();
        }
    }

    private void showPrintingNotice() {
        showProgressDialog(I18n.i18n("OrdermanStateMachine.Printing", "Printing..."));
    }

    /**
     * Throws an unchecked UserException, so callers such as issueReceipt catch it together with
     * their other user errors.
     */
    public void checkUserClockedIn() {
        if (!WorkLogUtils.checkUserClockedIn(getSession(), User.currentUser())) {
            throw new UserException(I18n.i18n(
                    "CashRegisterForm.ClockInIsRequiredBeforeSale",
                    "Clock in is required before sale."));
        }

    }


    private void startupMessage() {
        showProgressDialog(I18n.i18n("OrdermanStateMachine.StartingQuasaraAdvantik", "Starting program Quasara Advantik.."));
    }

    /**
     * Shortcut for the three-argument version with its default mode.
     */
    public void messageBox(
            String caption,
            String message) {
        messageBox(caption, message, 0xC4);
    }

    /**
     * A null message is replaced by a fixed text, so null never reaches Escape.msg_box. The screen
     * is switched to full screen before the box is drawn, and the caption and message also form
     * the CommandQueue log label.
     */
    public void messageBox(
            String caption,
            String message,
            int mode) {
        GuiCommand gui = new GuiCommand(this.getOrdermanID());
        if (message == null) {
            message = "--napaka: prazno sporočilo--";
        }
        gui.addEscape(Escape.fullscreen());
        gui.addEscape(Escape.msg_box(mode, caption, message));
        CommandQueue.sendOutput(gui, "Messagebox:" + caption + "-" + message);
    }

    /**
     * Clears the device screen and writes one line of text at a fixed position; no reply is
     * expected for it.
     */
    public void showProgressDialog(
            String text) {
        GuiCommand gui = new GuiCommand(this.getOrdermanID());
        gui.addEscape(Escape.font_prop(65, 129, 0));
        gui.addEscape(Escape.fullscreen());
        gui.addEscape(Escape.cls());
        gui.addEscape(Escape.set_text_properties(0, 0, 0));
        gui.addEscape(Escape.locate(0, 4));
        gui.addEscape(Escape.text(text));
        CommandQueue.sendOutput(gui, "Please wait...");
    }

    /**
     * Starts from the menu-card disable command produced by this device's preloader and appends
     * the toolbar setting. The command is returned unsent, so each caller sends it with its own
     * log label.
     */
    public GuiCommand disableMenucardAndToolbarCommand() {
        GuiCommand gui = Preloader.getLoader(this.getOrdermanID()).menucard.disableMenuCard();
        gui.addEscape(Escape.init_toolbar(0xFF, 0, 0xFF, 0xFF, 0));

        return gui;
    }

    /**
     * Boolean wrapper around assertOrderValid that shows the reason as an error message before
     * returning false.
     */
    public boolean orderValid(long orderID) {
        try {
            assertOrderValid(orderID);
            return true;
        } catch (UserException ex) {
            messageBox(I18n.i18n("Orderman.Error", "Error"),
                    ex.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Check if an order exists and has the status open or initializing.
     *
     * @throws si.quasara.common.UserException
     */
    public void assertOrderValid(long orderID) {
        // Id 0 passes without any lookup.
        if (orderID == 0) {
            return;
        }
        SalesOrder salesOrder = getSalesOrder(orderID);
        if (salesOrder == null) {
            throw new UserException(
                    I18n.i18n("Orderman.ChangedOrderDoesNotExist",
                    "Order, which you changed, does not exist in cashdesk. Data will not be changed."));
        }
        if (salesOrder.getStatus() != OrderStatus.OPEN
                && salesOrder.getStatus() != OrderStatus.INITIALIZING) {
            throw new UserException(
                    I18n.i18n(
                    "Orderman.SelectedOrderIsClosed",
                    "Selected order is already closed in cashdesk. Action is cancelled."));
        }
    }

    /**
     * Id 0 counts as empty. A missing order raises the same UserException as assertOrderValid
     * instead of returning a value.
     */
    public boolean isOrderEmpty(long orderID) {
        if (orderID == 0) {
            return true;
        }
        SalesOrder salesOrder = getSalesOrder(orderID);
        if (salesOrder == null) {
            throw new UserException(
                    I18n.i18n("Orderman.ChangedOrderDoesNotExist",
                    "Order, which you changed, does not exist in cashdesk. Data will not be changed."));
        }
        return salesOrder.getOrderLines().isEmpty();
    }

    /**
     * Both lookups go through this command's session, so the returned entities belong to the
     * transaction that process commits at the end.
     */
    public SalesOrder getSalesOrder(long orderId) {
        return SalesOrderDAO.getInstance(getSession()).findById((Long) orderId, false, true);
    }

    public OrderLine getSalesOrderLine(long orderLineId) {
        return OrderLineDAO.getInstance(getSession()).findById(orderLineId, false, true);
    }

    /**
     * Does not throw or abort: when the POS is blocked it only holds this thread for the
     * configured number of seconds, after which the caller carries on with printing.
     */
    public void checkPOSBlockade() {
        GlobalSettings globalSettings = GlobalSettings.getInstance();
        if (!globalSettings.isPOSBlocked()) {
            return;
        }
        showBlockedMessage(globalSettings.getBlockSeconds());
    }

    /**
     * Counts down with one screen update per second. Example: 3 seconds sends updates for 3, 2 and
     * 1, the first also opening the info window, and takes about three seconds; 0 or a negative
     * value sends nothing. Because process is synchronized, other commands for this device wait
     * meanwhile.
     */
    protected void showBlockedMessage(
            int seconds) {
        boolean first = true;
        for (; seconds > 0; seconds--) {
            showBlockedMessage(first, seconds);
            first = false;
        }
    }

    private void showBlockedMessage(
            boolean first,
            int seconds) {
        if (seconds == 0) {
            return;
        }
        GuiCommand update = new GuiCommand(this.getOrdermanID());
        update.addEscape(Escape.cls());
        if (first) {
            update.addEscape(Escape.msg_window("Info"));
        }
        update.addEscape(Escape.text("Naprava blokirana! Počakajte " + seconds + " sekund."));
        CommandQueue.sendOutput(update, "Blokade in progress: " + seconds + " seconds.");
        // An interrupt only shortens the current second and is logged; the countdown continues.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            LOG.warn(e);
        }
    }

    /**
     * Requires the print privilege, then loads the order through Session.load and hands it to
     * PrintInformativeInvoiceActionHandler, whose execute decides whether performAction runs. The
     * order is printed in one full copy. A missing privilege or any other UserException ends with
     * a message and the order list.
     */
    public void printOrder(long orderId) {
        try {
            if (!User.currentUser().hasPrivilege(Privilege.CAN_PRINT_SALES_ORDER_AND_INFORMATIVE_INVOICE)) {
                throw new UserException(I18n.i18n("OrdermanStateMachine.InsufficientPrivilege", "Insufficient privilege."));
            }
            checkPOSBlockade();
            showPrintingNotice();

            final SalesOrder salesOrder
                    = (SalesOrder) getSession().load(
                            SalesOrder.class, orderId);

            new PrintInformativeInvoiceActionHandler(salesOrder, session) {
                @Override
                protected void performAction() {
                    printReceipt(salesOrder, salesOrder, null, 1);
                }
            }.execute();

        } catch (UserException ex) {
            messageBox(I18n.i18n("Orderman.Error", "Error"),
                    ex.getLocalizedMessage());
            disableButtonsAndInitOrderChooser();
        }

    }

    /**
     * Same flow as printOrder, except that printReceipt gets orderLinesOnly set. That flag reaches
     * OrdermanReceipt on the Bluetooth path and is not passed to the POS printer path.
     */
    public void printInformativeInvoice(long orderId) {
        try {
            if (!User.currentUser().hasPrivilege(Privilege.CAN_PRINT_SALES_ORDER_AND_INFORMATIVE_INVOICE)) {
                throw new UserException(I18n.i18n("OrdermanStateMachine.InsufficientPrivilege", "Insufficient privilege."));
            }
            checkPOSBlockade();
            showPrintingNotice();

            final SalesOrder salesOrder = (SalesOrder) getSession().load(
                    SalesOrder.class, orderId);

            new PrintInformativeInvoiceActionHandler(salesOrder, session) {
                @Override
                protected void performAction() {
                    printReceipt(salesOrder, salesOrder,
                            null, 1, true);
                }
            }.execute();
        } catch (UserException ex) {
            messageBox(I18n.i18n("Orderman.Error", "Error"),
                    ex.getLocalizedMessage());
            disableButtonsAndInitOrderChooser();
        }
    }

    /**
     * Working hours are checked first. A hard limit shows a message and returns to the list with
     * this order selected. A soft limit opens a yes/no dialog: answer 1 continues with the
     * receipt, 2 returns to the list, and any other answer does nothing.
     */
    public void issueReceipt(final long orderId, final boolean disableMenuCardAndToolbar) {
        try {
            validateWorkingHours();
            validatedIssueReceipt(orderId, disableMenuCardAndToolbar);
        } catch (EmploymentValidator.EmploymentValidatorException e) {
            if (e.isAbortAction()) {
                messageBox("Info",
                        I18n.i18n("IssueReceiptProcess.EmploymentWorkTimeExceeded",
                        "You exceeded your working hours for current period.",
                        e.getMaxHours()));

                disableButtonsAndInitOrderChooser(orderId);
            } else {
                new YesNoOrdermanDialogState(this, "Info",
                        I18n.i18n("IssueReceiptProcess.EmploymentWorkTimeExceededConfirmation", "You exceeded your working hours for current period.\nDo you still want to continue?", e.getMaxHours()),
                        new YesNoOrdermanDialogState.YesNoOrdermanDialogCallback() {
                            @Override
                            public void onAnswer(int answer) {
                                switch (answer) {
                                    case 1:
                                        validatedIssueReceipt(orderId, disableMenuCardAndToolbar);
                                        break;
                                    case 2:
                                        disableButtonsAndInitOrderChooser(orderId);
                                        break;
                                }
                            }
                        });
            }
        }
    }

    /**
     * With payment selection enabled, the payment screen takes over and the menu-card flag is not
     * used. Otherwise the receipt is issued at once with the default payment decorator and no
     * callback, and the menu card and toolbar are disabled afterwards if asked.
     */
    private void validatedIssueReceipt(final long orderId, final boolean disableMenuCardAndToolbar) {
        if (OrganizationUnitSettings.getInstance().isOrdermanPaymentMethodSelectionOnReceipt()) {
            showPaymentMethodSelectionFormForReceipt(orderId);
        } else {
            issueReceipt(orderId, null, new AddDefaultPaymentOrderDecorator());
            if (disableMenuCardAndToolbar) {
                disableMenuCardAndToolbar();
            }
        }
    }

    protected void disableMenuCardAndToolbar() {
        CommandQueue.sendOutput(disableMenucardAndToolbarCommand(), "Disable Menucard&Toolbar");
    }

    protected void showPaymentMethodSelectionFormForReceipt(long orderId) {
        paymentMethodForReceiptState.init(orderId);
    }

    public DispatchDocument issueDispatchDocument(SalesOrder order) {
        return issueDispatchDocument(order, new DispatchDocumentDecorator());
    }

    /**
     * Inventory triggers are turned off on the session before the document is issued. The
     * decorator runs before the commit, so its changes are saved with the document, and the commit
     * comes before printing, so the document stays stored even if printing then fails.
     */
    public DispatchDocument issueDispatchDocument(
            SalesOrder order, DispatchDocumentDecorator dispatchDocumentDecorator) {
        checkPOSBlockade();
        showPrintingNotice();

        InventoryUtils.disableInventoryTriggers(session);

        DispatchDocument dispatchDocument = order.issueDispatchDocument(getSession());
        dispatchDocumentDecorator.decorate(dispatchDocument);
        commitAndBeginNewTransaction();
        printReceipt(dispatchDocument, (SalesOrder) dispatchDocument.getOrder(), dispatchDocument,
                OrganizationUnitSettings.getInstance().getNumberOfDispatchDocumentCopies());

        return dispatchDocument;
    }

    private void printReceipt(SalesDocument salesDocument, SalesOrder salesOrder,
            PrintableDocument document, int numberOfCopies) {
        printReceipt(salesDocument,
                salesOrder, document, numberOfCopies, false);
    }

    /**
     * Chooses the printer from the workstation setting: Bluetooth workstations build an
     * OrdermanReceipt, while the others print the SalesDocument in POS mode. orderLinesOnly and
     * numberOfCopies only reach the Bluetooth path.
     */
    private void printReceipt(SalesDocument salesDocument, SalesOrder salesOrder,
            PrintableDocument document, int numberOfCopies,
            boolean orderLinesOnly) {
        Workstation ws = Workstation.currentWorkstation();
        if (ws.isPrintToBlueToothPrinter()) {
            if (isPrinterAttached()) {
                printToBlueToothPrinter(salesOrder, document, numberOfCopies,
                        orderLinesOnly);
            } else {
                messageBox(I18n.i18n("Orderman.Error", "Error"),
                        I18n.i18n("Orderman.NoBluetoothPrinterPaired", "There is no bluetooth printer paired with this device."));
                showOrderList();
            }
        } else {
            printToPOSPrinter(salesDocument);
        }
    }

    /**
     * Returns true in this class; being protected, it can be overridden to report a missing
     * printer, in which case the callers show an error and the order list.
     */
    protected boolean isPrinterAttached() {
        return true;
    }

    /**
     * Commits before printing so the document is stored, commits again afterwards and returns to
     * the order list. Each commit leaves a new transaction open for the final commit in process.
     */
    private void printToPOSPrinter(SalesDocument salesDocument) {
        commitAndBeginNewTransaction();

        OrderPrintUtils.printDocumentInPOSMode(null, salesDocument);
        commitAndBeginNewTransaction();
        showOrderList();
    }

    protected void showOrderList() {
        showOrderList(0);
    }

    protected void showOrderList(long selectedOrderId) {
        orderListState.initState(null, selectedOrderId);
    }

    /**
     * Leaves a transaction open, so later steps and the final commit in process still find one. It
     * uses the session field directly and so needs a command in progress.
     */
    private void commitAndBeginNewTransaction() {
        session.getTransaction().commit();
        session.beginTransaction();
    }

    /**
     * Builds the print through createOrdermanPrint and lets PrintingHelper send it with the
     * requested number of copies and the receipt's info text.
     */
    private void printToBlueToothPrinter(SalesOrder salesOrder,
            PrintableDocument document, int numberOfCopies,
            boolean orderLinesOnly) {
        if (isPrinterAttached()) {
            OrdermanReceipt receipt = new OrdermanReceipt(
                    createOrdermanPrint(),
                    salesOrder, document, orderLinesOnly);
            printingHelper.print(
                    receipt.getOrdermanPrint(), receipt.getInfoText(), numberOfCopies);
        } else {
            messageBox(I18n.i18n("Orderman.Error", "Error"),
                    I18n.i18n("Orderman.NoBluetoothPrinterPaired", "There is no bluetooth printer paired with this device."));
            showOrderList();
        }
    }

    /**
     * Arms processMessageBoxResponse to pass the next message-box result on to the current state.
     */
    public void setHandleMessageBoxResponse(boolean handleMessageBoxResponse) {
        this.handleMessageBoxResponse = handleMessageBoxResponse;
    }

    /**
     * Checked exception from checkSellingInProgress, caught in process2 and turned into a message.
     */
    public static class SellingNotInProgressException extends Exception {
    }

    public Session getSession() {
        return session;
    }

    private void setSession(Session session) {
        this.session = session;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Globals bound to one command's session. The user and workstation are resolved lazily from
     * this machine's username and device id, and they are kept only until the next initGlobals
     * replaces this instance.
     */
    protected class MyGlobals extends Globals {

        public MyGlobals(Session session) {
            super(false);
            setSession(session, false);
        }

        @Override
        @Deprecated
        public si.quasara.blagajna.user.data.User xxx_getUser() {
            // With an empty username no lookup is made. If the username no longer resolves, the
            // device is sent back to login and the username cleared. The returned user then comes
            // from the base class; before anyone logs in on the device it is the NullUser.
            if ((user == null) && (getUsername().length() > 0)) {
                user = OrdermanServerIntegration.getUserFromUsername(getSession(), getUsername());
                if (user == null) { //this can happen if the user's username is changed while he is running orderman
                    messageBox("Info", I18n.i18n("OrdermanStateMachine.UsernameWasChanged", "Username was changed. Please login again."));
                    LOG.warn("Username was changed during operation of the Orderman!");
                    selectUserState.initState();
                    setUsername("");
                }
            }
            return user == null ? NullUser.getInstance() : super.xxx_getUser();
        }

        /**
         * An unregistered device fails here with a UserException after its id is logged, so any
         * code that asks for the workstation stops the current action.
         */
        @Override
        public Workstation xxx_getWorkstation() {
            if (workstation == null) {
                workstation = OrdermanServerIntegration.getMobileWorkstation(
                        getSession(), String.valueOf(getOrdermanID()));
                if (workstation == null) {
                    LOG.error("Orderman device ID="
                            + getOrdermanID() + " is not registered in Advantik!");
                    throw new UserException(I18n.i18n("OrdermanStateMachine.OrdermanNotRegisteredInAdvantik", "Orderman ni prijavljen v programu Advantik. Ni mogoče nadaljevati z delom."));
                }
            }
            return super.xxx_getWorkstation();
        }
    }

    public PrintingHelper getPrintingHelper() {
        return printingHelper;
    }

    /**
     * Every call builds a new OrdermanMaxPrint for this device.
     */
    public OrdermanPrint createOrdermanPrint() {
        return new OrdermanMaxPrint(getOrdermanID());
    }

    /**
     * Checks the user's rights first with no discount and then with the new one. If the second
     * check throws ProductDiscountExceededException, the discount confirmation state takes over
     * instead of applying the discount. On a UserException the transaction is rolled back and a
     * new one begun, so nothing from this attempt is saved.
     */
    public void setDiscountOnOrder(BigDecimal percentage, long orderId) {
        try {
            SalesOrder order = getSalesOrder(orderId);
            User.currentUser().checkIfCanGiveDiscount(order.getOrderLines(), null);

            Discount discount = new Discount(percentage);
            try {
                User.currentUser().checkIfCanGiveDiscount(
                        order.getOrderLines(), discount, true);
                order.updateDiscount(discount);
                disableButtonsAndInitOrderChooser();

            } catch (ProductDiscountExceededException de) {
                showDiscountConfirmation(order, discount);
            }
        } catch (UserException e) {
            getSession().getTransaction().rollback();
            getSession().beginTransaction();
            messageBox(
                    I18n.i18n("Orderman.Error", "Error"),
                    e.getLocalizedMessage());
            showOrderList();
        }
    }

    protected void showDiscountConfirmation(SalesOrder order, Discount discount) {
        discountConfirmState.init(order, discount);
    }

    /**
     * Sets a zero discount and an empty amend reason on the order. Each line whose discount
     * differs from zero is replaced by a copy carrying the zero discount, while lines already at
     * zero are kept. Saving uses this command's session, and nothing is sent to the device here.
     */
    public void removeAllDiscounts(long orderId) {
        Discount discount = new Discount(BigDecimal.ZERO);
        SalesOrder order = (SalesOrder) getSession().load(
                SalesOrder.class, orderId);
        order.setAmendReason("");
        order.updateDiscount(discount);
        for (OrderLine line : new ArrayList<OrderLine>(order.getOrderLines())) { // avoids the concurrent modification exception
            if (!discount.equals(line.getDiscount())) {
                OrderLine copy = OrderLine.createFrom(line);
                copy.setDiscount(discount);
                order.getOrderLines().replace(line, copy);
            }
        }
        order.save(getSession());
    }

    /**
     * Selling must be in progress and canPrintReceipt must pass before the party selector opens.
     * Once a party is chosen it is set as purchaser, and the receipt is issued without disabling
     * the menu card and toolbar. A failed check returns to the order list.
     */
    public void issueOriginalInvoice(final long orderId) throws SellingNotInProgressException {
        checkSellingInProgress();
        if (canPrintReceipt(orderId)) {
            showPartySelector(new PartySelectorOrdermanState.PartySelectorListener() {
                @Override
                public void partySelected(Party party) {
                    setPurchaserOnOrder(party, orderId);
                    issueReceipt(orderId, false);
                }
            });
        } else {
            disableButtonsAndInitOrderChooser();
        }
    }

    /**
     * The purchaser is set on the order loaded through this session and is not saved explicitly
     * here; it goes out with the transaction that is committed later. The order is returned for
     * the dispatch path.
     */
    private SalesOrder setPurchaserOnOrder(Party party, long orderId) {
        SalesOrder order = getSalesOrder(orderId);
        order.setPurchaser(PartySummary.create(party));
        return order;
    }

    /**
     * Unlike issueOriginalInvoice, only the selling check runs before the party selector; the
     * till, empty-order and transfer checks are not applied.
     */
    public void issueDispatchDocument(final long orderId) throws SellingNotInProgressException {
        checkSellingInProgress();
        showPartySelector(new PartySelectorOrdermanState.PartySelectorListener() {
            @Override
            public void partySelected(Party party) {
                SalesOrder order = setPurchaserOnOrder(party, orderId);
                issueDispatchDocument(order);
            }
        });
    }

    public void showPartySelector(PartySelectorOrdermanState.PartySelectorListener listener) {
        partySelectorOrdermanState.init(listener);
    }

    /**
     * A NullUser means nobody has logged in yet, so the login screen opens instead of the order
     * list.
     */
    void showOrderListOrLoginForm() {
        if (User.currentUser().isNull()) {
            selectUserState.initState();
        } else {
            showOrderList();
        }
    }

    /**
     * Creates its MyGlobals on the first getGlobals call, using the session current at that
     * moment, and returns that same instance afterwards; isInstantiated reports whether this has
     * happened.
     */
    private class MyGlobalsProvider implements GlobalsProvider {

        private Globals globals;

        public Globals getGlobals() {
            if (globals == null) {
                globals = new MyGlobals(getSession());
            }
            return globals;
        }

        @Override
        public boolean isInstantiated() {
            return globals != null;
        }
    }

    /**
     * Hook for issueDispatchDocument: decorate runs after the document is issued and before the
     * commit, so changes a subclass makes are stored with it.
     */
    public static class DispatchDocumentDecorator {

        public void decorate(DispatchDocument dispatchDocument) {
            // does nothing by default
        }
    }

}
