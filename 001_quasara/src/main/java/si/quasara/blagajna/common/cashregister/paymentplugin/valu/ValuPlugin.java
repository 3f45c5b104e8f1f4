/*
 * Payment plugin that runs Valú payments and voids through a transitional payment. Desktop flows
 * build a ValuTransactionForm, submit a payment or void task to the shared ValuTaskExecutor, and
 * then show a dialog whose listener routes cancel requests back to the executor. Android requests
 * take a separate path: they get a generated InternalTransactionId and a UI-less callback, and the
 * id is returned at once while the task runs in the background. Each task reports through
 * PaymentPluginTaskCallbackImpl, and MyUiHandler forwards those reports onto the form.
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

public class ValuPlugin  extends TransitionalPaymentPlugin {

    private static final Logger LOG  = Logger.getLogger(ValuPlugin.class);

    /**
     * Guards the one-time database setup, shared across all plugin instances and read and written
     * only under the class lock.
     */
    private static boolean initializeDatabaseCalled = false;

    /**
     * Checking and setting the flag under one lock means concurrent callers create the payment
     * method at most once per JVM. The flag is set only after creation returns, so if creation
     * throws, the next call retries.
     */
    @Override
    public void initializeDatabase() {
        synchronized (ValuPlugin.class) {
            if (initializeDatabaseCalled) return;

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

    /**
     * Empty on purpose: altering a status-unknown Valú payment is never rejected by this plugin.
     */
    @Override
    public void validateStatusUnknownPaymentAlterationPossible(Payment statusUnknownPayment) throws UserException {
    }

    @Override
    public PaymentPluginMethod getTransitionPaymentMethod() {
        return PaymentPluginMethod.VALU_TRANSITION_PAYMENT_METHOD_CODE;
    }

    @Override
    public PaymentPluginMethod getStatusUnknownPaymentMethod() {
        return PaymentPluginMethod.VALU_STATUS_UNKNOWN_PAYMENT_CODE;
    }

    /**
     * No Swing form exists on this path, so the callback gets a DummyUiHandler and no session. The
     * method returns as soon as the task is queued, and the caller tracks progress by the returned
     * id.
     */
    @Override
    public InternalTransactionId handleAndroidTransactionAction(Invoice invoice, Payment transitionalPayment, boolean isAlterPayment) {

        InternalTransactionId internalTransactionId = InternalTransactionIdGenerator.getId();

        ValuTransactionTask task = new ValuTransactionTask( transitionalPayment, invoice,
                new PaymentPluginTaskCallbackImpl( this, transitionalPayment, new PaymentPluginTaskCallbackImpl.DummyUiHandler() ),
                internalTransactionId
        );

        ValuTaskExecutor.getInstance().executeTask( task );

        return internalTransactionId;
    }

    /**
     * Both checks throw UserException: first the user tax number, then the certificate.
     */
    @Override
    public void validateSettings() {
        validateUserTaxNumber();
        validateCertificate();
    }

    @Override
    public PaymentPluginType getAndroidPluginType() {
        return PaymentPluginType.VALU;
    }

    /**
     * A Valú payment can be reversed only on the calendar day its invoice was issued; older
     * payments follow the refund path in voidTransitionalElectronicPayment.
     */
    @Override
    public boolean isVoidPossible(Date invoiceTimestamp) {
        return DateUtils.isSameDay(new Date(), invoiceTimestamp);
    }


    /**
     * Confirms the void with the operator; a NO answer throws UserException so the caller aborts
     * the whole void.
     */
    @Override
    public void showElectronicPaymentVoidConfirmation(JComponent owner) {

        if ( isVoidPossible( new Date() )) {
            MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(owner, "Valú transakcija bo stornirana.\n" +
                    "Želite nadaljevati s stornacijo?");
            if (answer == MgOptionPaneAnswer.NO) {
                throw new UserException("Stornacija je bila prekinjena.");
            }
        } else {
            MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(owner, "Plačila z Valú, ki niso izvedena v tekočem dnevu, ni možno stornirati.\n" +
                    "Stranki lahko vrnete denar v obliki gotovine.\n" +
                    "Želite nadaljevati s stornacijo, pri kateri bo kot način vračila gotovina?");
            if (answer == MgOptionPaneAnswer.NO) {
                throw new UserException("Stornacija je bila prekinjena.");
            }
        }
    }

    /**
     * If the invoice was issued today, the payment is reversed at the service by a
     * ValuVoidTransactionTask, with the same form, dialog and cancel wiring as startTransaction.
     * Otherwise nothing is sent to Valú, and the invoice's payment is switched to the global
     * default payment method for the current user.
     */
    @Override
    public void voidTransitionalElectronicPayment(JComponent owner, Invoice invoice, Set<AcceptedPayment> paymentsToVoid, Session session, VoidCallback callback) {

        Payment pluginTransitionPayment = findPluginPayment(paymentsToVoid);
        // The day check uses the document timestamp of the payment's own invoice, not the invoice
        // argument.
        if ( isVoidPossible( pluginTransitionPayment.getInvoice().getDocumentTimestamp() )) {
            ValuTransactionForm form = new ValuTransactionForm(pluginTransitionPayment.getMoneyPaidInOrderCurrency());

            ValuVoidTransactionTask task = new ValuVoidTransactionTask(pluginTransitionPayment, invoice,
                    new PaymentPluginTaskCallbackImpl(this, pluginTransitionPayment, session, new MyUiHandler(form)),
                    InternalTransactionId.DUMMY);

            ValuTaskExecutor.getInstance().executeTask( task );

            MgDialog dialog = createTransactionDialog(owner, form, I18n.i18n("EposPlugin.Title", "Epos transaction form"));
            form.addActionListener(new ValuActionListener(dialog, task, pluginTransitionPayment, session));

            dialog.setVisible(true);
        } else {
            new DefaultUnsuccessfulPaymentHandler(this).alterPaymentMethod( session, invoice,
                    GlobalSettings.getInstance(session).getDefaultPaymentMethod(), User.currentUser()
            );
        }
    }

    /**
     * The plugin is active only when the organization unit's Moneta setting is on.
     */
    @Override
    protected boolean isPluginEnabled() {
        return OrganizationUnitSettings.getInstance().isMonetaInUse();
    }

    @Override
    public void afterInvoicePrinted(JComponent parent, Invoice i, Session s) {
        startTransaction(parent, i, s);
    }

    /**
     * Shared by the after-print and after-payment-change hooks. The task is queued before the
     * dialog is created, so polling may already be reporting to the form by the time the listener
     * is attached. InternalTransactionId.DUMMY is used because this path is not tracked by
     * Android-side ids.
     */
    private void startTransaction(JComponent parent, Invoice i, Session s) {
        Payment pluginTransitionPayment = findPluginTransitionPayment(i.getAcceptedPayments());
        ValuTransactionForm form = new ValuTransactionForm(pluginTransitionPayment.getMoneyPaidInOrderCurrency());

        ValuTransactionTask task = new ValuTransactionTask( pluginTransitionPayment, i,
                new PaymentPluginTaskCallbackImpl( this, pluginTransitionPayment, s, new MyUiHandler(form) ),
                InternalTransactionId.DUMMY );

        ValuTaskExecutor.getInstance().executeTask( task );

        MgDialog dialog = createTransactionDialog(parent, form, I18n.i18n("EposPlugin.Title", "Epos transaction form"));
        form.addActionListener( new ValuActionListener( dialog, task, pluginTransitionPayment, s ));

        dialog.setVisible( true );
    }

    @Override
    public boolean isNegativePaymentAllowed() {
        return true;
    }

    /**
     * 180 seconds, the same value passed as the timeout in ValuTransactionTask's transaction data
     * and returned by ValuVoidTransactionTask.getTimeoutSeconds.
     */
    @Override
    public int getTransactionTimeoutSeconds() {
        return 180;
    }

    @Override
    public Logger getLogger() {
        return LOG;
    }

    @Override
    public void onApplicationStartup() {

    }

    @Override
    public void performAfterPaymentChanged(OpenOrdersForm parent, Invoice i, Session s) {
        startTransaction(parent, i, s);
    }

    /**
     * Valú has no card-reader interaction on the payment method selection form, so no listener is
     * supplied.
     */
    @Override
    public CardReaderListener getPaymentMethodSelectionFormCardReaderListener() {
        return null;
    }


    /**
     * Dialog listener that turns a cancel on the form into a cancel of the running task through
     * the executor. The payment and session are passed only to the base listener, and onCancel
     * ignores its arguments.
     */
    private class ValuActionListener extends TransactionFormActionListener {

        private final AbstractValuTransactionTask task;

        public ValuActionListener(MgDialog dialog, AbstractValuTransactionTask task, Payment transitionPayment, Session session) {
            super(dialog, transitionPayment, session);
            this.task = task;
        }

        protected void onCancel(final Payment transitionPayment, final Session session) {

            ValuTaskExecutor.getInstance().cancelTask(task);
        }
    }


    /**
     * Passes only when a certificate exists and is not empty; otherwise throws a UserException
     * with a localized message.
     */
    public static void validateCertificate() {
        CertData valuCert = OrganizationUnitSettings.getInstance().getValuCert();
        if ( valuCert != null && !valuCert.isEmpty() ) {
            return;
        }

        throw new UserException( I18n.i18n("EposPlugin.UsernamePasswordNotSet.Message", "Valú certificate is not set."));
    }

    /**
     * Adapts task callbacks to the form. Failures get a fixed connection-problem prefix, while
     * success, void and cancel messages are shown as given. closeDelayMilliseconds is not used.
     */
    private class MyUiHandler implements PaymentPluginTaskCallbackImpl.UiHandler {

        private ValuTransactionForm form;

        public MyUiHandler(ValuTransactionForm form) {
            this.form = form;
        }

        @Override
        public void onFailure(String message) {
            form.showFinalMessage("Prišlo je do napake pri komunikaciji z Valú strežnikom. Preverite internetno povezavo.\nNapaka: " + message );
        }

        @Override
        public void onSuccess(String message, int closeDelayMilliseconds) {
            form.showFinalMessage( message );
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

        @Override
        public void resetTimer() {
            form.resetTimer();
        }
    }
}
