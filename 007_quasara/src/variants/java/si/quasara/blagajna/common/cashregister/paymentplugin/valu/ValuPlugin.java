/*
 * Connects Valú payments to the cash register. After an invoice is printed or its payment is
 * changed, startTransaction finds the transitional payment, starts a ValuTransactionTask on the
 * shared executor and shows a modal ValuTransactionForm. MyUiHandler routes the task's callback
 * events to that form, and ValuActionListener cancels the task from it. Voids follow the same
 * pattern with a ValuVoidTransactionTask when the invoice is from today; otherwise the payment is
 * switched to the default method for a cash refund. Android requests run the task without a form
 * and return a generated transaction id.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.valu;

import java.util.Date;
import java.util.Set;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.android.actions.paymentplugin.InternalTransactionId;
import si.quasara.android.actions.paymentplugin.InternalTransactionIdGenerator;
import si.quasara.android.actions.paymentplugin.PaymentPluginType;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.paymentplugin.DefaultUnsuccessfulPaymentHandler;
import si.quasara.blagajna.common.cashregister.paymentplugin.TransitionalPaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.VoidCallback;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTaskCallbackImpl;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentTransactionData;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.gui.TransactionFormActionListener;
import si.quasara.blagajna.common.cashregister.paymentplugin.valu.gui.ValuTransactionForm;
import si.quasara.blagajna.common.workstation.data.CertData;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.order.PaymentPluginMethod;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.gui.touchscreen.openordersform.OpenOrdersForm;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.util.DateUtils;

public class ValuPlugin extends TransitionalPaymentPlugin {

    private static final Logger LOG = Logger.getLogger(ValuPlugin.class);

    /**
     * Static, so the once-only check spans all plugin instances.
     */
    private static boolean initializeDatabaseCalled = false;

    @Override
    public void initializeDatabase() {
        // The class lock makes concurrent first calls create the payment method only once. The
        // flag is set only after createPaymentMethodIfNeeded returns, so if that throws, the next
        // call tries again.
        synchronized (ValuPlugin.class) {
            if (initializeDatabaseCalled) {
                return;
            }
            createPaymentMethodIfNeeded();
            initializeDatabaseCalled = true;
        }
    }

    @Override
    public PaymentPluginMethod getPaymentPluginMethod() {
        return PaymentPluginMethod.VALU_EXTERNAL_PAYMENT_METHOD_CODE;
    }

    @Override
    public String getName() {
        return "Valú";
    }

    @Override
    public PaymentPluginMethod getTransitionPaymentMethod() {
        return PaymentPluginMethod.VALU_TRANSITION_PAYMENT_METHOD_CODE;
    }

    @Override
    public PaymentPluginMethod getStatusUnknownPaymentMethod() {
        return PaymentPluginMethod.VALU_STATUS_UNKNOWN_PAYMENT_CODE;
    }

    @Override
    public InternalTransactionId handleAndroidTransactionAction(Invoice invoice, Payment transitionalPayment) {
        // A fresh id per request, unlike the desktop paths, which pass
        // InternalTransactionId.DUMMY. A DummyUiHandler is used because no form is shown.
        InternalTransactionId internalTransactionId = InternalTransactionIdGenerator.getId();
        ValuTransactionTask task = new ValuTransactionTask(
                transitionalPayment, invoice,
                new PaymentPluginTaskCallbackImpl(this, transitionalPayment, new PaymentPluginTaskCallbackImpl.DummyUiHandler()),
                internalTransactionId);
        ValuTaskExecutor.getInstance().executeTask(task);
        return internalTransactionId;
    }

    @Override
    public void validateSettings() {
        // The tax number is checked before the certificate; either failure throws.
        validateUserTaxNumber();
        validateCertificate();
    }

    @Override
    public PaymentPluginType getAndroidPluginType() {
        return PaymentPluginType.VALU;
    }

    @Override
    public boolean isVoidPossible(Date invoiceTimestamp) {
        // Compares calendar days, not elapsed time: an invoice from 23:50 can no longer be voided
        // at 00:10 the next day.
        return DateUtils.isSameDay(new Date(), invoiceTimestamp);
    }

    @Override
    public void showElectronicPaymentMethodChangeConfirmation(JComponent owner) {
        // Only an explicit NO aborts, by throwing UserException; any other answer lets the change
        // continue.
        MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(owner, "Valú transakcija bo stornirana.\nŽelite nadaljevati s stornacijo?");
        if (answer == MgOptionPaneAnswer.NO) {
            throw new UserException("Stornacija je bila prekinjena.");
        }
    }

    @Override
    public void voidElectronicPayment(JComponent owner, Invoice invoice, Set<AcceptedPayment> paymentsToVoid, Session session, VoidCallback callback) {
        // The same-day rule is checked against the document timestamp of the invoice that the
        // plugin payment belongs to.
        Payment pluginTransitionPayment = findPluginPayment(paymentsToVoid);
        if (isVoidPossible(pluginTransitionPayment.getInvoice().getDocumentTimestamp())) {
            ValuTransactionForm form = new ValuTransactionForm(pluginTransitionPayment.getMoneyPaidInOrderCurrency());
            ValuVoidTransactionTask task = new ValuVoidTransactionTask(
                    pluginTransitionPayment, invoice,
                    new PaymentPluginTaskCallbackImpl(this, pluginTransitionPayment, session, new MyUiHandler(form)),
                    InternalTransactionId.DUMMY);
            // The task is started before the dialog is shown. The listener is attached before
            // setVisible because the modal dialog blocks there until it is closed.
            ValuTaskExecutor.getInstance().executeTask(task);

            MgDialog dialog = new MgDialog(owner, I18n.i18n("EposPlugin.Title", "Epos transaction form"), true, form);
            dialog.setResizable(false);

            form.addActionListener(new ValuActionListener(dialog, task, pluginTransitionPayment, session));
            dialog.setVisible(true);
        } else {
            // Payments from earlier days cannot be voided through the service. After confirmation,
            // the invoice's payment method is changed to the global default for the current user
            // instead.
            MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(owner, "Plačila z Valú, ki niso izvedena v tekočem dnevu, ni možno stornirati.\n"
                    + "Stranki lahko vrnete denar v obliki gotovine.\n"
                    + "Želite nadaljevati s stornacijo, pri kateri bo kot način vračila gotovina?");

            if (answer == MgOptionPaneAnswer.NO) {
                throw new UserException("Stornacija je bila prekinjena.");
            } else {
                DefaultUnsuccessfulPaymentHandler unsuccessfulPaymentHander = new DefaultUnsuccessfulPaymentHandler(this);
                unsuccessfulPaymentHander.alterPaymentMethod(session, invoice, GlobalSettings.getInstance(session).getDefaultPaymentMethod(), User.currentUser());
            }
        }
    }

    @Override
    protected boolean isPluginEnabled() {
        // Depends on the Moneta flag in organization unit settings.
        return OrganizationUnitSettings.getInstance().isMonetaInUse();
    }

    @Override
    public void afterInvoicePrinted(JComponent parent, Invoice invoice, Session session) {
        startTransaction(parent, invoice, session);
    }

    /**
     * Shared by afterInvoicePrinted and performAfterPaymentChanged, and expects the invoice's
     * accepted payments to contain a plugin transition payment. The form shows the amount in order
     * currency, and the start, dialog and listener order matches voidElectronicPayment.
     */
    private void startTransaction(JComponent parent, Invoice invoice, Session session) {
        Payment pluginTransitionPayment = findPluginTransitionPayment(invoice.getAcceptedPayments());
        ValuTransactionForm form = new ValuTransactionForm(pluginTransitionPayment.getMoneyPaidInOrderCurrency());
        ValuTransactionTask task = new ValuTransactionTask(
                pluginTransitionPayment, invoice,
                new PaymentPluginTaskCallbackImpl(this, pluginTransitionPayment, session, new MyUiHandler(form)),
                InternalTransactionId.DUMMY);
        ValuTaskExecutor.getInstance().executeTask(task);

        MgDialog dialog = new MgDialog(parent, I18n.i18n("EposPlugin.Title", "Epos transaction form"), true, form);
        dialog.setResizable(false);

        form.addActionListener(new ValuActionListener(dialog, task, pluginTransitionPayment, session));
        dialog.setVisible(true);
    }

    @Override
    public boolean isNegativePaymentAllowed() {
        return true;
    }

    @Override
    public int getTransactionTimeoutSeconds() {
        // Returns the task's 180-second constant, so the plugin and the task report the same
        // limit.
        return AbstractValuTransactionTask.TRANSACTION_EXPIRED_SECONDS;
    }

    @Override
    public Logger getLogger() {
        return LOG;
    }

    @Override
    public void performAfterPaymentChanged(OpenOrdersForm parent, Invoice invoice, Session session) {
        startTransaction(parent, invoice, session);
    }

    @Override
    public CardReaderListener getPaymentMethodSelectionFormCardReaderListener() {
        // No card reader listener is offered to the payment method selection form.
        return null;
    }

    /**
     * Static, so it can run without a plugin instance. A missing or empty certificate throws
     * UserException.
     */
    public static void validateCertificate() {
        CertData monetaCertificate = OrganizationUnitSettings.getInstance().getMonetaCert();
        if (monetaCertificate == null || monetaCertificate.isEmpty()) {
            throw new UserException(I18n.i18n("EposPlugin.UsernamePasswordNotSet.Message", "Valú certificate is not set."));
        }
    }

    /**
     * On cancel from the form, the running task is cancelled through the shared executor.
     */
    private class ValuActionListener extends TransactionFormActionListener {

        private final AbstractValuTransactionTask task;

        public ValuActionListener(MgDialog dialog, AbstractValuTransactionTask task, Payment transitionPayment, Session session) {
            super(dialog, transitionPayment, session);
            this.task = task;
        }

        @Override
        protected void onCancel(Payment transitionPayment, Session session) {
            ValuTaskExecutor.getInstance().cancelTask(task);
        }

    }

    /**
     * Routes task callback events to the form. Pending and void-start messages update the status
     * label, while failures, success, voids and cancellations end in a final message.
     */
    private class MyUiHandler implements PaymentPluginTaskCallbackImpl.UiHandler {

        private ValuTransactionForm form;

        public MyUiHandler(ValuTransactionForm form) {
            this.form = form;
        }

        @Override
        public void onFailure(String message) {
            // Failures are prefixed with a hint to check the internet connection, followed by the
            // raw message.
            form.showFinalMessage("Prišlo je do napake pri komunikaciji z Valú strežnikom. Preverite internetno povezavo.\nNapaka: " + message);
        }

        @Override
        public void onSuccess(String message) {
            form.showFinalMessage(message);
        }

        @Override
        public void onPendingMessage(String message) {
            form.updateStatusLabel(message);
        }

        @Override
        public void onTransactionStarted(PaymentTransactionData transactionData) {
            form.onTransactionStarted(transactionData);
        }

        @Override
        public void onTransactionVoidStarted(PaymentTransactionData transactionData) {
            // The transaction data is not used here; a fixed label is shown instead.
            form.updateStatusLabel("Storniram Valú transakcijo ...");
        }

        @Override
        public void onTransactionVoided(String message) {
            form.showFinalMessage(message);
        }

        @Override
        public void onCanceled(String message) {
            form.showFinalMessage(message);
        }

    }

}
