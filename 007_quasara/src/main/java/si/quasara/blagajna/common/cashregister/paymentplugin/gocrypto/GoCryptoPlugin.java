/*
 * Connects GoCrypto payments to the cash register's transitional payment flow. A payment starts
 * from the desktop, after an invoice is printed or after its payment method is changed on the open
 * orders form. It can also start from Android through handleAndroidTransactionAction. Both paths
 * build a GoCryptoPaymentTask and hand it to the shared GoCryptoTaskExecutor. The desktop path
 * also shows a GoCryptoTransactionForm in a dialog: MyUiHandler receives the task's events and
 * GoCryptoActionListener cancels the task. GoCrypto payments are not voided; voiding asks the user
 * to confirm and switches the payment to the default method instead.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.gocrypto;

import java.util.Date;
import java.util.Set;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.android.actions.paymentplugin.InternalTransactionId;
import si.quasara.android.actions.paymentplugin.InternalTransactionIdGenerator;
import si.quasara.android.actions.paymentplugin.PaymentPluginType;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.paymentplugin.TransitionalPaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.VoidCallback;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTaskCallbackImpl;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentTransactionData;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.gui.TransactionFormActionListener;
import si.quasara.blagajna.common.cashregister.paymentplugin.gocrypto.gui.GoCryptoTransactionForm;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.order.PaymentPluginMethod;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.gui.touchscreen.openordersform.OpenOrdersForm;
import si.quasara.common.AbortActionException;
import si.quasara.common.UserException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;

public class GoCryptoPlugin extends TransitionalPaymentPlugin {

    private static final Logger LOG = Logger.getLogger(GoCryptoPlugin.class);

    /**
     * Guards against initializing the database more than once.
     */
    private static boolean initializeDatabaseCalled = false;

    /**
     * Locking on the class makes concurrent callers wait. The flag is set only after
     * createPaymentMethodIfNeeded returns, so if that call throws, a later call tries again.
     */
    @Override
    public void initializeDatabase() {
        // We have to protect initialize database from double initialization
        synchronized (GoCryptoPlugin.class) {
            if (initializeDatabaseCalled)
                return;
            createPaymentMethodIfNeeded();

            initializeDatabaseCalled = true;
        }
    }

    @Override
    protected boolean isPluginEnabled() {
        // The plugin counts as enabled exactly when the organization unit settings say GoCrypto is
        // in use.
        return OrganizationUnitSettings.getInstance().isGoCryptoInUse();
    }

    /**
     * GoCrypto payments cannot be voided.
     */
    @Override
    public boolean isVoidPossible(Date invoiceTimestamp) {
        return false;
    }

    @Override
    public void showElectronicPaymentVoidConfirmation(JComponent parent) {
        // No message is shown when changing the payment method.
    }

    @Override
    public int getTransactionTimeoutSeconds() {
        // Reuses the task's 180-second timeout so that the plugin and the polling task report the
        // same value.
        return GoCryptoPaymentTask.TIMEOUT_SECONDS;
    }

    @Override
    public Logger getLogger() {
        return LOG;
    }

    @Override
    public PaymentPluginMethod getPaymentPluginMethod() {
        return PaymentPluginMethod.GO_CRYPTO_EXTERNAL_PAYMENT_METHOD_CODE;
    }

    @Override
    public String getName() {
        return "GoCrypto";
    }

    @Override
    public boolean isNegativePaymentAllowed() {
        return true;
    }

    @Override
    public PaymentPluginMethod getTransitionPaymentMethod() {
        return PaymentPluginMethod.GO_CRYPTO_TRANSITION_PAYMENT_CODE;
    }

    @Override
    public PaymentPluginMethod getStatusUnknownPaymentMethod() {
        return PaymentPluginMethod.GO_CRYPTO_STATUS_UNKNOWN_PAYMENT_CODE;
    }

    @Override
    public CardReaderListener getPaymentMethodSelectionFormCardReaderListener() {
        return null;
    }

    /**
     * @return Android transaction id.
     */
    @Override
    public InternalTransactionId handleAndroidTransactionAction(final Invoice invoice, final Payment transitionalPayment, final boolean issueTipInvoice) {
        // A fresh identifier is generated for each Android request and returned to the caller; the
        // task records its states in PaymentStatusHolderImpl under this same identifier.
        final InternalTransactionId internalTransactionId = InternalTransactionIdGenerator.getId();

        // The Android path has no form: its callback gets a DummyUiHandler and, unlike the desktop
        // path, no session.
        final GoCryptoPaymentTask task = new GoCryptoPaymentTask(transitionalPayment, invoice, new PaymentPluginTaskCallbackImpl(this, transitionalPayment, new PaymentPluginTaskCallbackImpl.DummyUiHandler()),
                internalTransactionId);
        GoCryptoTaskExecutor.getInstance().executeTask(task);

        return internalTransactionId;
    }

    @Override
    public void validateSettings() {
        // The tax number is checked first; the first check that fails throws and ends validation.
        validateUserTaxNumber();
        validateCredentialsSet();
    }

    @Override
    public void validateStatusUnknownPaymentAlterationPossible(Payment statusUnknownPayment) {
    }

    @Override
    public void onApplicationStartup() {
        new OnStartupPaymentsResolver().initialize();
    }

    @Override
    public PaymentPluginType getAndroidPluginType() {
        return PaymentPluginType.GOCRYPTO;
    }

    @Override
    public void voidTransitionalElectronicPayment(JComponent owner, Invoice invoice, Set<AcceptedPayment> paymentsToVoid, Session session, VoidCallback callback) {
        // The dialog only offers OK; any other answer, such as closing the dialog, aborts the
        // action through AbortActionException.
        final MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(owner,
                I18n.i18n("GoCryptoPlugin.VoidingPaymentMessage", "GoCrypto payment can not be voided.\nNew payment method will be set to cash."),
                I18n.i18n("GoCryptoPlugin.VoidingPaymentTitle", "GoCrypto payment void"), MgOptionPane.OptionType.OK_OPTION, MgOptionPane.MessageType.INFORMATION_MESSAGE);
        if (answer == MgOptionPaneAnswer.OK) {
            // The plugin payment found among the invoice's accepted payments is switched to the
            // default payment method within the caller's session.
            final Payment pluginPayment = findPluginPayment(invoice.getAcceptedPayments());
            changeToDefaultPaymentMethod(pluginPayment, session);
        } else {
            throw new AbortActionException();
        }
    }

    private void validateCredentialsSet() {
        final String username = OrganizationUnitSettings.getInstance().getGoCryptoUsername();
        final String password = OrganizationUnitSettings.getInstance().getGoCryptoPassword();
        // Null or empty values fail, but a value made only of spaces passes this check.
        if (username == null || password == null || username.length() == 0 || password.length() == 0)
            throw new UserException(I18n.i18n("GoCryptoPlugin.UsernamePasswordNotSet.Message", "GoCrypto username and password not set."));
    }

    @Override
    public void performAfterPaymentChanged(OpenOrdersForm parent, Invoice invoice, Session session) {
        // Automatically start when changing the payment method on the open orders form
        startTransaction(parent, invoice, session);
    }

    @Override
    public void afterInvoicePrinted(JComponent parent, Invoice invoice, Session session) {
        startTransaction(parent, invoice, session);
    }

    private void startTransaction(JComponent parent, Invoice invoice, Session session) {
        // The transitional payment found on the invoice is the payment the task charges, and also
        // the payment the form and the listener act on.
        final Payment pluginTransitionPayment = findPluginTransitionPayment(invoice.getAcceptedPayments());

        try {
            // Create the form
            final GoCryptoTransactionForm form = new GoCryptoTransactionForm(pluginTransitionPayment);
            // Pass the form with MyUiHandler. Notice all relevant events are overridden.
            final GoCryptoPaymentTask task = new GoCryptoPaymentTask(pluginTransitionPayment, invoice, new PaymentPluginTaskCallbackImpl(this, pluginTransitionPayment, session, new MyUiHandler(form)),
                    InternalTransactionId.DUMMY);
            // The task is handed to the executor before the dialog is built; the desktop path uses
            // InternalTransactionId.DUMMY rather than a generated identifier.
            GoCryptoTaskExecutor.getInstance().executeTask(task);

            final MgDialog dialog = new MgDialog(parent, I18n.i18n("GoCryptoPlugin.TransactionTitle", "GoCrypto transaction"), true, form);
            dialog.setResizable(false);
            // The listener is attached before setVisible, so the form's cancel action can reach
            // the task as soon as the dialog is shown.
            form.addActionListener(new GoCryptoActionListener(dialog, pluginTransitionPayment, session, task));
            dialog.setVisible(true);
        } catch (GoCryptoAuthenticatorException e) {
            // On authentication failure, fall back to the default payment method.
            changeToDefaultPaymentMethod(pluginTransitionPayment, session);
            // Only a GoCryptoAuthenticatorException thrown on this thread lands here. The payment
            // is already switched to the default method when the error is logged, and rethrowing
            // lets the caller report it.
            LOG.error("GoCrypto initialization error", e);
            throw e;
        }
    }

    /**
     * Updates the electronic payment data on the invoice.
     */
    public void updateTransactionData(Invoice invoice, String paymentId) {
        // The payment ID becomes the invoice's electronic payment ID, and PaymentInfoText builds
        // the info text from that same ID.
        invoice.setElectronicPaymentId(paymentId);
        invoice.setElectronicPaymentInfo(new PaymentInfoText(paymentId).createPaymentInfoText());
    }

    /**
     * Routes the task callback's events to the transaction form: final outcomes go to
     * showFinalMessage, while pending messages and the start of a void go to updateStatusLabel.
     */
    private class MyUiHandler implements PaymentPluginTaskCallbackImpl.UiHandler {

        private GoCryptoTransactionForm form;

        public MyUiHandler(GoCryptoTransactionForm form) {
            this.form = form;
        }

        @Override
        public void onFailure(String message) {
            // The failure text puts a Slovenian hint about the internet connection and the
            // GoCrypto host in use in front of the original message.
            form.showFinalMessage("Prišlo je do napake pri komunikaciji z GoCryptom. Preverite internetno povezavo.\nUporabljen GoCrypto strežnik: " + GoCryptoServiceProvider.getHostname() + "\n" + message);
        }

        @Override
        public void onSuccess(String message, int closeDelayMilliseconds) {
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
            form.updateStatusLabel("Storniram GoCrypto transakcijo ...");
        }

        @Override
        public void onTransactionVoided(String message) {
            form.showFinalMessage(message);
        }

        @Override
        public void onCanceled(String message) {
            form.showFinalMessage(message);
        }

        @Override
        public void resetTimer() {
            form.resetTimer();
        }
    }

    /**
     * Links the form's cancel action, handled through TransactionFormActionListener, to the task
     * started in startTransaction.
     */
    private class GoCryptoActionListener extends TransactionFormActionListener {

        private final GoCryptoPaymentTask task;

        public GoCryptoActionListener(MgDialog dialog, Payment transitionPayment, Session session, GoCryptoPaymentTask task) {
            super(dialog, transitionPayment, session);
            this.task = task;
        }

        @Override
        protected void onCancel(Payment transitionPayment, Session session) {
            // The task is cancelled through the same shared executor that runs it.
            GoCryptoTaskExecutor.getInstance().cancelTask(task);
        }
    }
}
