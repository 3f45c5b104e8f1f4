/*
 * Bankart card-terminal payment plugin that maps the generic payment-plugin hooks onto LAN
 * terminal transactions. Each sale or void follows the same path: look up a BankartTerminal, take
 * that terminal's next sequence number, build an EnhancedRequestTransactionMessage, wrap it with a
 * PaymentPluginTaskCallbackImpl in a CommunicationWrapperTask and hand it to the
 * BankartTaskExecutor. The Swing flows then show a BankartTransactionForm in a dialog, which
 * MyUiHandler updates and BankartTransactionActionListener can cancel. The Android flow runs the
 * same kind of task with no form. When no terminal is found, the payment is returned to the
 * default payment method before a UserException is raised.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.bankart;

import java.util.Date;
import java.util.Set;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.android.actions.paymentplugin.InternalTransactionId;
import si.quasara.android.actions.paymentplugin.InternalTransactionIdGenerator;
import si.quasara.android.actions.paymentplugin.PaymentPluginType;
import si.quasara.bankart.protocol.PrinterFlag;
import si.quasara.bankart.protocol.TransactionType;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.paymentplugin.TerminalNotFoundException;
import si.quasara.blagajna.common.cashregister.paymentplugin.TransitionalPaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.VoidCallback;
import si.quasara.blagajna.common.cashregister.paymentplugin.bankart.gui.BankartTransactionForm;
import si.quasara.blagajna.common.cashregister.paymentplugin.bankart.gui.MessageSubstitution;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTaskCallbackImpl;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentTransactionData;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.gui.TransactionFormActionListener;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.SlipPrintOption;
import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.order.PaymentPluginMethod;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.openordersform.OpenOrdersForm;
import si.quasara.common.AbortActionException;
import si.quasara.common.UserException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.util.StringUtils;

public class BankartPlugin extends TransitionalPaymentPlugin {

    private static final Logger LOG = Logger.getLogger(BankartPlugin.class);
    /**
     * Static, so every instance shares it and database setup runs once per loaded class; it is
     * read and written only under the class lock in initializeDatabase.
     */
    private static boolean initializeDatabaseCalled = false;

    @Override
    public void initializeDatabase() {
        // The class lock makes the check and the set atomic across threads. The flag is set only
        // after createPaymentMethodIfNeeded returns, so if that call throws, the next call tries
        // again.
        synchronized (BankartPlugin.class) {
            if (initializeDatabaseCalled) {
                return;
            }
            createPaymentMethodIfNeeded();
            initializeDatabaseCalled = true;
        }
    }

    @Override
    public PaymentPluginMethod getPaymentPluginMethod() {
        return PaymentPluginMethod.BANKART_EXTERNAL_PAYMENT_METHOD_CODE;
    }

    @Override
    public String getName() {
        return "Bankart";
    }

    @Override
    public PaymentPluginMethod getTransitionPaymentMethod() {
        return PaymentPluginMethod.BANKART_TRANSITION_PAYMENT_CODE;
    }

    @Override
    public PaymentPluginMethod getStatusUnknownPaymentMethod() {
        return PaymentPluginMethod.BANKART_STATUS_UNKNOWN_PAYMENT_CODE;
    }

    @Override
    public InternalTransactionId handleAndroidTransactionAction(Invoice invoice, Payment transitionalPayment,
                                                                boolean isAlterPayment) {
        LOG.info("HandleAndroidTransactionAction invoked for invoice " + invoice.getNumber());
        InternalTransactionId internalTransactionId = InternalTransactionIdGenerator.getId();
        // Uses the no-argument terminal lookup, unlike the Swing flows, which look the terminal up
        // by the id stored on the payment.
        BankartTerminal terminal = BankartTerminalProvider.getInstance().getTerminal();
        int sequenceNumber = SequenceGenerator.getInstance().getNextValue(terminal);
        // The printer flag is fixed to the POS terminal here rather than taken from the terminal's
        // slip print option as getPrinterFlag does.
        EnhancedRequestTransactionMessage requestTransactionMessage = new EnhancedRequestTransactionMessage(
                                            sequenceNumber, TransactionType.SALE,PrinterFlag.PRINTED_BY_POS_TERMINAL,
                                            transitionalPayment.getMoneyPaidInOrderCurrency().getAmount(), invoice);
        // The callback gets a DummyUiHandler, so no form is updated. The same generated id is
        // given to the task and returned to the caller.
        PaymentPluginTaskCallbackImpl callback = new PaymentPluginTaskCallbackImpl(this, transitionalPayment,
                                                            new PaymentPluginTaskCallbackImpl.DummyUiHandler());
        CommunicationWrapperTask task = new CommunicationWrapperTask(transitionalPayment, callback,
                                                    requestTransactionMessage, terminal, internalTransactionId);
        BankartTaskExecutor.getInstance().executeTask(task);
        return internalTransactionId;
    }

    @Override
    public void validateSettings() {
        // The returned terminal is discarded; the lookup is made only so that any exception it
        // throws reaches the caller.
        BankartTerminalProvider.getInstance().getTerminal();
    }

    @Override
    public PaymentPluginType getAndroidPluginType() {
        return PaymentPluginType.BANKART;
    }

    @Override
    public void showElectronicPaymentVoidConfirmation(JComponent owner) {
        // isVoidPossible always returns true in this class, so the confirmation is always shown.
        if (isVoidPossible(new Date())) {
            MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(owner,
                    I18n.i18n("BankartPlugin.VoidingPaymentMessage", "Bankart payment will be voided now."),
                    I18n.i18n("BankartPlugin.VoidingPaymentTitle", "Bankart payment void"),
                    MgOptionPane.OptionType.OK_OPTION, MgOptionPane.MessageType.INFORMATION_MESSAGE);
            // Any answer other than OK, such as closing the dialog, raises AbortActionException to
            // the caller.
            if (answer != MgOptionPaneAnswer.OK) {
                throw new AbortActionException();
            }
        }
    }

    @Override
    public void performOnVoidDocumentBeforeSaved(Order orderToVoid, SalesOrder newOrder, Session session) {
        // Superclass handling runs first. Afterwards the plugin payment among the new order's
        // payments is switched to the transition payment method within the same session.
        super.performOnVoidDocumentBeforeSaved(orderToVoid, newOrder, session);

        if (isVoidPossible(new Date())) {
            Payment pluginPayment = findPluginPayment(newOrder.getPayments());
            changeToTransitionPaymentMethod(pluginPayment, session, false);
        }
    }

    @Override
    public void voidTransitionalElectronicPayment(JComponent owner, Invoice invoice,
                                                  Set<AcceptedPayment> paymentsToVoid, Session session,
                                                  VoidCallback callback) {
        if (isVoidPossible(new Date())) {
            Payment pluginPaymentToVoid = findPluginPayment(paymentsToVoid);
            LOG.info("Voiding Bankart payment on invoice " + invoice.getNumber());
            try {
                // The terminal is resolved from the id stored on the payment being voided, which
                // startTransactionInternal saved when the sale was sent.
                BankartTerminal terminal = BankartTerminalProvider.getInstance()
                                                              .getTerminal(pluginPaymentToVoid.getPaymentTerminalId(),
                                                              session);
                Money toVoidAmount = pluginPaymentToVoid.getMoneyPaidInOrderCurrency();
                BankartTransactionForm form = new BankartTransactionForm(toVoidAmount);
                // The void request refers to the original transaction by the payment's electronic
                // payment id and repeats its full amount.
                EnhancedRequestTransactionMessage voidMessage = new EnhancedRequestTransactionMessage(
                        SequenceGenerator.getInstance().getNextValue(terminal), TransactionType.VOID_TRANSACTION,
                        getPrinterFlag(terminal),
                        new Integer(pluginPaymentToVoid.getElectronicPaymentId()),
                          toVoidAmount.getAmount(), invoice);
                // Progress and the result are tracked on the invoice's transition payment, not on
                // the payment being voided.
                Payment pluginTransitionPayment = findPluginTransitionPayment(invoice.getAcceptedPayments());
                PaymentPluginTaskCallbackImpl pluginTaskCallback = new PaymentPluginTaskCallbackImpl(this,
                                                    pluginTransitionPayment, session, new MyUiHandler(form));
                CommunicationWrapperTask task = new CommunicationWrapperTask(pluginTransitionPayment,
                        pluginTaskCallback, voidMessage, terminal, InternalTransactionId.DUMMY);
                // The task goes to the executor before the dialog exists. The form's action
                // listener is added only afterwards, just before the dialog is shown.
                BankartTaskExecutor.getInstance().executeTask(task);
                MgDialog dialog = createTransactionDialog(owner, form,
                        I18n.i18n("BankartPlugin.VoidingPaymentTitle", "Bankart payment void"));
                form.addActionListener(new BankartTransactionActionListener(dialog, task,
                                                                pluginTransitionPayment, session));
                dialog.setVisible(true);
            } catch (TerminalNotFoundException e) {
                // If the terminal cannot be found, the payment is moved back to the default
                // payment method and the message is rethrown as a UserException.
                LOG.warn(e.getMessage());
                changeToDefaultPaymentMethod(pluginPaymentToVoid, session);
                throw new UserException(e, e.getMessage());
            }
        }
    }

    @Override
    protected boolean isPluginEnabled() {
        return OrganizationUnitSettings.getInstance().isIntegratedWithBankart();
    }

    @Override
    public boolean isVoidPossible(Date invoiceTimestamp) {
        return true;
    }

    @Override
    public void validateStatusUnknownPaymentAlterationPossible(Payment statusUnknownPayment) throws UserException {
        // A payment that still has a task in the pending tasks queue may not be altered until that
        // task is done.
        if (PendingTasksQueue.getInstance().hasTaskForPayment(statusUnknownPayment)) {
            throw new UserException(I18n.i18n("BankartPlugin.PaymentInTaskQueue",
                "Payment is it queue to be checked on terminal so it can not be altered.\n" +
                "Please make sure POS terminal is available and wait for about 2 minutes."));
        }
    }

    @Override
    public void afterInvoicePrinted(JComponent parent, Invoice invoice, Session session) {
        // Starts the card sale once the invoice is printed; performAfterPaymentChanged runs the
        // same routine.
        startTransactionInternal(parent, invoice, session);
    }

    /**
     * Sends a SALE for the amount of the invoice's transition payment and shows its progress in a
     * dialog titled for a Bankart transaction.
     */
    private void startTransactionInternal(JComponent parent, Invoice invoice, Session session) {
        Payment pluginTransitionPayment = findPluginTransitionPayment(invoice.getAcceptedPayments());
        BankartTransactionForm form = new BankartTransactionForm(
                pluginTransitionPayment.getMoneyPaidInOrderCurrency());
        String paymentTerminalId = pluginTransitionPayment.getPaymentTerminalId();
        try {
            BankartTerminal terminal = BankartTerminalProvider.getInstance().getTerminal(paymentTerminalId, session);
            // Storing the terminal id on the payment before sending lets a later void reach the
            // same terminal.
            saveTerminalIdToPayment(session, pluginTransitionPayment, terminal);
            // Sequence numbers are kept per terminal, so each request to a terminal takes that
            // terminal's next value.
            EnhancedRequestTransactionMessage requestTransactionMessage = new EnhancedRequestTransactionMessage(
                    SequenceGenerator.getInstance().getNextValue(terminal), TransactionType.SALE,
                    getPrinterFlag(terminal), pluginTransitionPayment.getMoneyPaidInOrderCurrency().getAmount(),
                    invoice);
            PaymentPluginTaskCallbackImpl callback = new PaymentPluginTaskCallbackImpl(this,
                    pluginTransitionPayment, session, new MyUiHandler(form));
            CommunicationWrapperTask task = new CommunicationWrapperTask(pluginTransitionPayment,
                    callback, requestTransactionMessage, terminal, InternalTransactionId.DUMMY);
            BankartTaskExecutor.getInstance().executeTask(task);
            MgDialog dialog = createTransactionDialog(parent, form,
                    I18n.i18n("BankartPlugin.Title", "Bankart transakcija"));
            form.addActionListener(new BankartTransactionActionListener(dialog, task, pluginTransitionPayment,
                    session));
            dialog.setVisible(true);
        } catch (TerminalNotFoundException e) {
            LOG.warn(e.getMessage());
            // Same fallback as for voids: revert the payment method, then report the message to
            // the user.
            changeToDefaultPaymentMethod(pluginTransitionPayment, session);
            throw new UserException(e, e.getMessage());
        }
    }

    /**
     * Example: a terminal whose slip print option is BY_TERMINAL gives PRINTED_BY_POS_TERMINAL;
     * every other option, including null, gives PRINTED_BY_ECR.
     */
    private PrinterFlag getPrinterFlag(BankartTerminal terminal) {
        return terminal.getPaymentTerminal().getSlipPrintOption() == SlipPrintOption.BY_TERMINAL
                ? PrinterFlag.PRINTED_BY_POS_TERMINAL : PrinterFlag.PRINTED_BY_ECR;
    }

    @Override
    public boolean isNegativePaymentAllowed() {
        return false;
    }

    @Override
    public int getTransactionTimeoutSeconds() {
        // Taken from the task's own constant, so the plugin and the communication task report the
        // same timeout.
        return CommunicationWrapperTask.TIMEOUT_SECONDS;
    }

    @Override
    public Logger getLogger() {
        return LOG;
    }

    @Override
    public void onApplicationStartup() {
        // Startup work is delegated to a new OnStartupQueueInitializer.
        new OnStartupQueueInitializer().initialize();
    }

    @Override
    public void performAfterPaymentChanged(OpenOrdersForm parent, Invoice invoice, Session session) {
        startTransactionInternal(parent, invoice, session);
    }

    @Override
    public CardReaderListener getPaymentMethodSelectionFormCardReaderListener() {
        // No card reader listener is offered for the payment method selection form.
        return null;
    }

    /**
     * Dialog listener bound to one task. On cancel it first cancels the task in the executor, then
     * reverts the transition payment to the default payment method.
     */
    private class BankartTransactionActionListener extends TransactionFormActionListener {

        private final CommunicationWrapperTask task;

        public BankartTransactionActionListener(MgDialog dialog, CommunicationWrapperTask task,
                                                Payment pluginTransitionPayment, Session session) {
            super(dialog, pluginTransitionPayment, session);
            this.task = task;
        }

        @Override
        protected void onCancel(Payment transitionPayment, Session session) {
            BankartTaskExecutor.getInstance().cancelTask(task);
            BankartPlugin.this.changeToDefaultPaymentMethod(transitionPayment, session);
        }
    }

    /**
     * Routes callback events to one BankartTransactionForm. Pending and failure messages pass
     * through MessageSubstitution, while both success and a finished void simply close the form.
     */
    private class MyUiHandler implements PaymentPluginTaskCallbackImpl.UiHandler {

        private BankartTransactionForm form;

        public MyUiHandler(BankartTransactionForm form) {
            this.form = form;
        }

        @Override
        public void onFailure(String message) {
            // Empty or null messages fall back to a fixed Slovenian communication-error text
            // instead of going through substitution.
            if (StringUtils.isEmptyOrNull(message)) {
                form.showFinalMessage("Prišlo je do napake pri komunikaciji s terminalom.");
            } else {
                form.showFinalMessage(MessageSubstitution.substituteMessage(message));
            }
        }

        @Override
        public void onSuccess(String message, int closeDelayMilliseconds) {
            // closeDelayMilliseconds is ignored; the form closes at once.
            form.close();
        }

        @Override
        public void onPendingMessage(String message) {
            form.updateStatusLabel(MessageSubstitution.substituteMessage(message));
        }

        @Override
        public void onTransactionStarted(PaymentTransactionData transactionData) {
            form.onTransactionStarted(transactionData);
        }

        @Override
        public void onTransactionVoidStarted(PaymentTransactionData transactionData) {
            // Shows a fixed Slovenian status text; the transaction data is not passed to the form.
            form.updateStatusLabel("Stornacija transakcije v teku...");
        }

        @Override
        public void onTransactionVoided(String message) {
            form.close();
        }

        @Override
        public void onCanceled(String message) {
            // Unlike pending messages, the cancel message is shown as received, without
            // substitution.
            form.updateStatusLabel(message);
        }

        @Override
        public void resetTimer() {
            form.resetTimer();
        }
    }
}
