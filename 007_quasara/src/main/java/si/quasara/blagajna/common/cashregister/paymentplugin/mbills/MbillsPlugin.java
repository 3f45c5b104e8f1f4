/*
 * Wires an external electronic payment into the register's transitional-payment flow. Before an
 * invoice is issued or a payment is changed, the plugin checks the amount through the helper and
 * then defers to the base class. After the invoice is printed or the payment is changed, it finds
 * the transitional payment and builds an MbillPaymentTask, which runs on the shared
 * MbillsTaskExecutor while a modal dialog shows the transaction form. A MyUiHandler forwards the
 * task's progress to that form, and cancelling the form cancels the task. The Android path runs
 * the same kind of task with a no-op UI handler, and voiding is handed to the helper's refund.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.mbills;

import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.android.actions.paymentplugin.InternalTransactionId;
import si.quasara.android.actions.paymentplugin.InternalTransactionIdGenerator;
import si.quasara.android.actions.paymentplugin.PaymentPluginType;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPluginCallback;
import si.quasara.blagajna.common.cashregister.paymentplugin.TransitionalPaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.VoidCallback;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTaskCallbackImpl;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentTransactionData;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.gui.TransactionFormActionListener;
import si.quasara.blagajna.common.cashregister.paymentplugin.mbills.gui.MbillsTransactionForm;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.order.PaymentPluginMethod;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.gui.touchscreen.PaymentMethodSelectionForm;
import si.quasara.blagajna.order.gui.touchscreen.openordersform.OpenOrdersForm;
import si.quasara.common.gui.MgDialog;

public class MbillsPlugin extends TransitionalPaymentPlugin
{
    private static final Logger    LOG = Logger.getLogger(MbillsPlugin.class);
    /**
     * Static, so it is shared by every instance, and it is only read or written while holding the
     * class lock. Payment-method creation therefore runs at most once per process, even when
     * several plugin instances initialize concurrently.
     */
    private static boolean initializeDatabaseCalled;
    private final MbillsPluginHelper helper;

    public MbillsPlugin()
    {
        super();
        helper = new MbillsPluginHelper();
    }

    @Override
    public void initializeDatabase()
    {
        synchronized(MbillsPlugin.class)
        {
            if(initializeDatabaseCalled)
                return;

            createPaymentMethodIfNeeded();

            // The flag is set only after creation returns, so if createPaymentMethodIfNeeded
            // throws, it stays false and a later call tries again.
            initializeDatabaseCalled = true;
        }
    }

    @Override
    protected boolean isPluginEnabled()
    {
        return OrganizationUnitSettings.getInstance().isMbillsInUse();
    }

    @Override
    public void afterInvoicePrinted(JComponent parent, Invoice invoice, Session session)
    {
        startTransaction(parent, invoice, session);
    }

    @Override
    public boolean isNegativePaymentAllowed()
    {
        return false;
    }

    @Override
    public int getTransactionTimeoutSeconds()
    {
        return 0;
    }

    @Override
    public org.apache.log4j.Logger getLogger()
    {
        return LOG;
    }

    @Override
    public PaymentPluginMethod getPaymentPluginMethod()
    {
        return PaymentPluginMethod.MBILLS_EXTERNAL_PAYMENT_METHOD_CODE;
    }

    @Override
    public String getName()
    {
        return "mBills";
    }

    @Override
    public boolean isVoidPossible(Date invoiceTimestamp)
    {
        return false;
    }

    @Override
    public void showElectronicPaymentVoidConfirmation(JComponent owner)
    {
        // nothing to-do here
    }

    @Override
    public void voidTransitionalElectronicPayment(JComponent owner, Invoice invoice, Set<AcceptedPayment> paymentsToVoid, Session session, VoidCallback callback)
    {
        // The plugin's own payment is picked out of the set, and the helper then asks the operator
        // to confirm and refunds that payment's full amount.
        Payment pluginPayment = findPluginPayment(paymentsToVoid);
        helper.voidElectronicPayment(owner, invoice, pluginPayment, session, callback);

    }

    @Override
    public void validateStatusUnknownPaymentAlterationPossible(Payment statusUnknownPayment)
    {
    }

    @Override
    public void onApplicationStartup()
    {
    }

    @Override
    public PaymentPluginMethod getTransitionPaymentMethod()
    {
        return PaymentPluginMethod.MBILLS_TRANSITION_PAYMENT_METHOD_CODE;
    }

    @Override
    public PaymentPluginMethod getStatusUnknownPaymentMethod()
    {
        return PaymentPluginMethod.MBILLS_STATUS_UNKNOWN_PAYMENT_CODE;
    }

    @Override
    public InternalTransactionId handleAndroidTransactionAction(Invoice invoice, Payment transitionalPayment, boolean isAlterPayment)
    {
        // A fresh id is generated for each call and returned, so the caller can match later
        // results to this task; the desktop path uses InternalTransactionId.DUMMY instead.
        InternalTransactionId internalTransactionId = InternalTransactionIdGenerator.getId();
        // DummyUiHandler is passed because no desktop form exists on this path, so progress
        // callbacks update no UI.
        MbillPaymentTask task = new MbillPaymentTask(transitionalPayment, invoice,
                new PaymentPluginTaskCallbackImpl(this, transitionalPayment, new PaymentPluginTaskCallbackImpl.DummyUiHandler()),
                internalTransactionId
                );
        MbillsTaskExecutor.getInstance().executeTask(task);
        return internalTransactionId;
    }

    @Override
    public void validateSettings()
    {
        // Either check throws on failure, and credentials are checked only if the tax number
        // passes.
        validateUserTaxNumber();
        helper.validateCredentialsSet();
    }

    @Override
    public PaymentPluginType getAndroidPluginType()
    {
        return PaymentPluginType.MBILLS;
    }

    @Override
    public void performBeforeInvoiceIssued(JComponent parent, Money pluginPaymentAmount, Order order, List<OrderLine> orderLines, List<PaymentMethodSelectionForm.MethodAndAmount> selectedPayments, Session session, PaymentPluginCallback callback)
    {
        // A null amount or one below the helper's minimum throws a UserException before the base
        // class does any work, so no invoice is issued for it.
        helper.checkPaymentAmount(pluginPaymentAmount);
        super.performBeforeInvoiceIssued(parent, pluginPaymentAmount, order, orderLines, selectedPayments, session, callback);
    }

    @Override
    public void performAfterPaymentChanged(OpenOrdersForm parent, Invoice invoice, Session session)
    {
        startTransaction(parent, invoice, session);
    }

    @Override
    public void performBeforePaymentChanged(OpenOrdersForm parent, Invoice invoice, Money pluginPaymentAmount, List<PaymentMethodSelectionForm.MethodAndAmount> selectedPayments, Session session, PaymentPlugin.PaymentsUpdateHandler paymentsUpdateHandler)
    {
        // Same amount guard as before invoice issue, applied here before payments on an existing
        // invoice are changed.
        helper.checkPaymentAmount(pluginPaymentAmount);
        super.performBeforePaymentChanged(parent, invoice, pluginPaymentAmount, selectedPayments, session, paymentsUpdateHandler);
    }

    private void startTransaction(JComponent parent, Invoice invoice, Session session)
    {
        // The transitional payment is read from the invoice's accepted payments, so the invoice
        // must already hold one for this plugin.
        Payment pluginTransitionPayment = findPluginTransitionPayment(invoice.getAcceptedPayments());

        try
        {
                // The form is built before the task so the task's UI handler can forward progress
                // to it from the first callback.
                MbillsTransactionForm form = new MbillsTransactionForm(pluginTransitionPayment);
                MbillPaymentTask task = new MbillPaymentTask(pluginTransitionPayment, invoice,
                        new PaymentPluginTaskCallbackImpl(this, pluginTransitionPayment, session, new MyUiHandler(form)),
                        InternalTransactionId.DUMMY);
                // The task is started before the dialog is shown because setVisible(true) on a
                // modal dialog blocks until it closes, and progress reaches the form through
                // MyUiHandler while it is open.
                MbillsTaskExecutor.getInstance().executeTask(task);
                MgDialog dialog = new MgDialog(parent, I18n.i18n("MbillsPlugin.Title", "mBills transakcija"), true, form);
                dialog.setResizable(false);
                // The listener is created after the dialog because it needs the dialog to close
                // and the task to cancel.
                form.addActionListener(new MbillsActionListener(dialog, pluginTransitionPayment, session, task));
                dialog.setVisible(true);
        }
        catch(Exception ex)
        {
            // On any failure the payment is switched back to the default method, so the invoice is
            // not left holding a transitional payment. The exception is then rethrown, which
            // compiles because the try block throws only unchecked exceptions.
            changeToDefaultPaymentMethod(pluginTransitionPayment, session);
            throw ex;
        }
    }

    /**
     * The base listener receives the dialog, payment and session; this subclass adds only that
     * cancelling asks the executor to cancel the running task.
     */
    private class MbillsActionListener extends TransactionFormActionListener
    {
        private final MbillPaymentTask task;

        public MbillsActionListener(MgDialog dialog, Payment transitionPayment, Session session, MbillPaymentTask task)
        {
            super(dialog, transitionPayment, session);
            this.task = task;
        }

        @Override
        protected void onCancel(Payment transitionPayment, Session session)
        {
            MbillsTaskExecutor.getInstance().cancelTask(task);
        }

    }

    /**
     * Maps task callbacks onto the form. Success, failure, void and cancel end with a final
     * message, while pending and void-start messages only update the status label; onSuccess
     * ignores its close delay.
     */
    private class MyUiHandler implements PaymentPluginTaskCallbackImpl.UiHandler
    {
        private MbillsTransactionForm form;

        public MyUiHandler(MbillsTransactionForm form)
        {
            this.form = form;
        }

        @Override
        public void onFailure(String message)
        {
            // The task's own message is appended after a fixed prefix and a line break.
            form.showFinalMessage("Prišlo je do napake pri komunikaciji z mBills strežnikom. Preverite internetno povezavo.\n" + message);
        }

        @Override
        public void onSuccess(String message, int closeDelayMilliseconds)
        {
            form.showFinalMessage(message);
        }

        @Override
        public void onPendingMessage(String message)
        {
            form.updateStatusLabel(message);
        }

        @Override
        public void onTransactionStarted(PaymentTransactionData transactionData)
        {
            form.onTransactionStarted(transactionData);
        }

        @Override
        public void onTransactionVoidStarted(PaymentTransactionData transactionData)
        {
            form.updateStatusLabel("Storniram mBills transakcijo ...");
        }

        @Override
        public void onTransactionVoided(String message)
        {
            form.showFinalMessage(message);
        }

        @Override
        public void onCanceled(String message)
        {
            form.showFinalMessage(message);
        }

        @Override
        public void resetTimer()
        {
            form.resetTimer();
        }
    }

    @Override
    public CardReaderListener getPaymentMethodSelectionFormCardReaderListener()
    {
        // Null means no card reader listener is offered on the payment method selection form.
        return null;
    }
}
