/*
 * Card payment plugin for PayWiser terminals. Before an invoice is issued, it checks the user's
 * tax number, the API key and the amount paid through the plugin. After the invoice is saved, it
 * chooses a terminal and wakes it if its IP is static. It then marks the plugin's payment as
 * pending, sends an InitPosPayment request, stores the gateway reference on the invoice and queues
 * a PaywiserPaymentConfirmationTask. Changing the payment of an open order follows the same
 * request path and reopens the method selection form on failure. Any failure during initialisation
 * is shown in a dialog, and the pending flag is reset to false.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.paywiser;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.PaymentMethodSelectionPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.DefaultUnsuccessfulPaymentHandler;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentConfirmationTaskRunner;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPluginCallback;
import si.quasara.blagajna.common.cashregister.paymentplugin.VoidCallback;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.PaymentTerminal;
import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.order.PaymentPluginMethod;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.PaymentMethodSelectionForm;
import si.quasara.blagajna.order.gui.touchscreen.openordersform.OpenOrdersForm;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.AbortActionException;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.paywiser.client.dto.CheckPosPaymentStatusResponse;
import si.quasara.paywiser.client.dto.InitPosPaymentRequest;
import si.quasara.paywiser.client.dto.InitPosPaymentResponse;
import si.quasara.paywiser.client.dto.Response;
import si.quasara.paywiser.client.service.StatusCodeResolver;

public class PaywiserPlugin extends PaymentPlugin implements PaymentMethodSelectionPlugin {
    private static final Logger LOG = Logger.getLogger(PaywiserPlugin.class);

    /**
     * Returned by getTransactionTimeoutSeconds.
     */
    public static final int TRANSACTION_TIMEOUT_SECONDS = 120;
    /**
     * Lower bound for checkPaymentAmount. An amount of 0.1 itself is accepted.
     */
    public static final Money MIN_PAYMENT_AMOUNT = new Money(new BigDecimal("0.1"));

    /**
     * Static and guarded by the class lock, so createPaymentMethodIfNeeded runs once for all
     * instances. RequestFactory, for example, creates instances freely.
     */
    private static boolean initializeDatabaseCalled = false;

    @Override
    public void initializeDatabase() {
        synchronized (PaywiserPlugin.class) {
            if (initializeDatabaseCalled) {
                return;
            }
            createPaymentMethodIfNeeded();
            // Set only after creation returns, so a call that throws leaves the flag false and a
            // later call tries again.
            initializeDatabaseCalled = true;
        }
    }

    @Override
    public PaymentPluginMethod getPaymentPluginMethod() {
        return PaymentPluginMethod.PAYWISER_EXTERNAL_PAYMENT_METHOD_CODE;
    }

    @Override
    public String getName() {
        return "PayWiser";
    }

    @Override
    public void showElectronicPaymentVoidConfirmation(JComponent owner) { }

    @Override
    public void showIssueConfirmation(JComponent owner) { }

    @Override
    public void onApplicationStartup() { }

    @Override
    public void voidElectronicPayment(JComponent owner, Invoice invoice, Set<AcceptedPayment> paymentsToVoid,
            Session session, VoidCallback callback) {

        // No request goes to PayWiser here. Choosing OK moves the invoice to the global default
        // payment method through DefaultUnsuccessfulPaymentHandler, and any other answer aborts
        // the action.
        MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(owner
                , I18n.i18n("PaywiserPlugin.VoidingPaymentMessage", "Paywiser payment will be voided now.")
                , I18n.i18n("PaywiserPlugin.VoidingPaymentTitle", "Paywiser payment void")
                , MgOptionPane.OptionType.OK_CANCEL_OPTION
                , MgOptionPane.MessageType.INFORMATION_MESSAGE);

        if (answer == MgOptionPaneAnswer.OK) {
            new DefaultUnsuccessfulPaymentHandler(this).alterPaymentMethod(session, invoice
                    , GlobalSettings.getInstance(session).getDefaultPaymentMethod(), User.currentUser());
        } else {
            throw new AbortActionException();
        }
    }

    @Override
    protected boolean isPluginEnabled() {
        return OrganizationUnitSettings.getInstance().isPaywiserInUse();
    }

    @Override
    public void afterInvoicePrinted(JComponent parent, Invoice invoice, Session session) {
    }

    @Override
    public boolean isNegativePaymentAllowed() {
        return true;
    }

    @Override
    public int getTransactionTimeoutSeconds() {
        return TRANSACTION_TIMEOUT_SECONDS;
    }

    @Override
    public Logger getLogger() {
        return LOG;
    }

    @Override
    public boolean isVoidPossible(Date invoiceTimestamp) {
        return true;
    }

    @Override
    public void performBeforeInvoiceIssued(JComponent parent, Money pluginPaymentAmount, Order order
            , List<OrderLine> orderLines, List<PaymentMethodSelectionForm.MethodAndAmount> selectedPayments
            , Session session, PaymentPluginCallback callback) {

        // Checks run in this order, and the first one that fails throws before callback.onSuccess
        // is reached.
        validateUserTaxNumber();
        validateCredentialsSet();
        checkPaymentAmount(pluginPaymentAmount);
        callback.onSuccess();
    }

    @Override
    public void performAfterInvoiceIssued(Invoice invoice, Session session, Money paymentPluginAmount) {
    }

    @Override
    public void performAfterInvoiceSaved(JComponent parent, Invoice invoice, Session session) {
        // Throws UserException if no terminal is configured, so no payment request is started.
        PaymentTerminal terminal = TerminalProvider.getInstance().getTerminal(parent);

        // initPayment reports failures in a dialog and does not rethrow them.
        initPayment(invoice, terminal, session, parent);

        PaymentConfirmationTaskRunner.getInstance().runTask(new PaywiserPaymentConfirmationTask(invoice, terminal));
    }

    /**
     * Rejects null and any amount below 0.1. For example, 0.09 throws and 0.10 passes.
     */
    public static void checkPaymentAmount(Money amount) {
        if (amount == null || amount.lessThan(MIN_PAYMENT_AMOUNT)) {
            throw new UserException(I18n.i18n("PaywiserPlugin.AmountToLow", "Minimum payment amount for Paywiser card is {0}."
                    , I18n.i18n(MIN_PAYMENT_AMOUNT)));
        }
    }

    /**
     * Runs in its own transaction on the given session. It updates the payment that
     * findPluginPayment locates among the invoice's accepted payments.
     */
    private void updatePaymentStatus(Invoice invoice, Session session, boolean pending) {
        session.beginTransaction();
        Payment payment = findPluginPayment(invoice.getAcceptedPayments());
        payment.setPending(pending);
        payment.save(session);
        session.getTransaction().commit();
    }

    /**
     * Catches Throwable, so the AssertionError for a missing terminal ID and runtime exceptions
     * are handled here too. The exception's text is shown, and pending is cleared.
     */
    private void initPayment(final Invoice invoice, final PaymentTerminal terminal, final Session session
            , final JComponent parent) {
        try {
            initPayment2(invoice, terminal, session);
        } catch (Throwable e) {
            LOG.info(e);
            MgOptionPane.showMessageDialog(parent, ObjectUtils.coalesce(e.getLocalizedMessage(), e.getMessage()
                    , e.toString()));
            updatePaymentStatus(invoice, session, false);
        }
    }

    /**
     * Order matters here. The payment is marked pending before the network call, and the gateway
     * reference is stored only after the response status passes. A non-OK response therefore
     * leaves pending true until a caller's catch resets it.
     */
    private void initPayment2(final Invoice invoice, final PaymentTerminal terminal, final Session session)
            throws ResponseStatusException {

        final String terminalId = terminal.getTerminalId();

        if (StringUtils.isEmptyOrNull(terminalId)) {
            // An Error rather than an exception. It is caught only because the callers catch
            // Throwable.
            throw new AssertionError("Terminal ID is not set!!!");
        }

        if (terminal.hasStaticIp()) {
            // The wake-up runs asynchronously and is not awaited, so the request below is sent
            // right after the connect attempt starts.
            wakeUpTerminal(terminal);
        }

        InitPosPaymentRequest request = RequestFactory.createInitPosPaymentRequest(invoice, terminalId);

        LOG.info("Sending InitPosPayment request with referenceId " + request.getReferenceId()
                + " to terminal with id " + terminalId + "(Invoice=" + invoice.getNumber() + ")");

        updatePaymentTimestamp(invoice, session);

        InitPosPaymentResponse initPosPaymentResponse = PaywiserServiceProvider.getWebService()
                .initPosPayment(request);

        // Throws ResponseStatusException on a non-OK status, so the reference is not saved.
        checkResponseStatus(initPosPaymentResponse);

        updatePaymentReference(invoice, session, initPosPaymentResponse);
    }

    private void wakeUpTerminal(PaymentTerminal terminal) {
        // The callback does nothing, so nothing here depends on the wake-up completing.
        TerminalWakeUp.getInstance().wakeUp(terminal.getIp(), new TerminalWakeUp.Callback() {
            @Override
            public void onWoken() {
            }
        });
    }

    /**
     * Only sets the plugin payment's pending flag to true through updatePaymentStatus.
     */
    private void updatePaymentTimestamp(Invoice invoice, Session session) {
        updatePaymentStatus(invoice, session, true);
    }

    @Override
    public void performBeforePaymentChanged(OpenOrdersForm parent, Invoice invoice, Money pluginPaymentAmount
            , List<PaymentMethodSelectionForm.MethodAndAmount> selectedPayments, Session session
            , PaymentPlugin.PaymentsUpdateHandler paymentsUpdateHandler) {

        // Here the plugin amount is checked, not the whole invoice gross total.
        validateCredentialsSet();
        // The amount checked is the plugin's share, so an invoice of 50.00 with 0.05 paid through
        // the plugin still fails.
        checkPaymentAmount(pluginPaymentAmount);

        // Payment data is updated before the terminal is chosen and the request is sent.
        paymentsUpdateHandler.updateData();

        // This call is outside the try, so a UserException from terminal selection propagates
        // without resetting pending.
        PaymentTerminal terminal = TerminalProvider.getInstance().getTerminal(parent);

        try {
            initPayment2(invoice, terminal, session);

            PaymentConfirmationTaskRunner.getInstance().runTask(new PaywiserPaymentConfirmationTask(invoice, terminal));
        } catch (Throwable e) {
            LOG.info(e);
            MgOptionPane.showMessageDialog(parent, ObjectUtils.coalesce(e.getLocalizedMessage(), e.getMessage()
                    , e.toString()));
            updatePaymentStatus(invoice, session, false);
            // Returns the user to payment method selection for the order. This assumes the
            // invoice's order is a SalesOrder.
            parent.showPaymentMethodSelectionForm((SalesOrder) invoice.getOrder(), false);
        }
    }

    @Override
    public void performAfterPaymentChanged(OpenOrdersForm parent, Invoice invoice, Session session) {
    }

    @Override
    public void setPosPaymentForm(PaymentMethodSelectionForm posPaymentForm) {
    }

    @Override
    public CardReaderListener getPaymentMethodSelectionFormCardReaderListener() {
        return null;
    }

    /**
     * StatusCodeResolver judges the code and description. On failure, the exception message
     * includes both.
     */
    public static void checkResponseStatus(Response response) throws ResponseStatusException {
        StatusCodeResolver statusCodeResolver = new StatusCodeResolver(response.getStatusCode()
                , response.getStatusDescription());

        if (!statusCodeResolver.isOk()) {
            throw new ResponseStatusException("Response status not OK. "
                    + response.getStatusCode() + " - " + response.getStatusDescription());
        }
    }

    /**
     * Rejects a null or empty key. A key made only of spaces passes this check.
     */
    public static void validateCredentialsSet() {
        String apiKey = OrganizationUnitSettings.getInstance().getPaywiserApiKey();

        if (apiKey == null || apiKey.length() == 0) {
            throw new UserException(I18n.i18n("PaywiserPlugin.ApiKeyNotSet.Message", "Paywiser API key is not set."));
        }
    }

    /**
     * Saves the PayWiser gateway reference as the invoice's electronic payment ID, in its own
     * transaction on the given session.
     */
    public static void updatePaymentReference(Invoice invoice, Session session
            , InitPosPaymentResponse initPosPaymentResponse) {

        session.beginTransaction();
        invoice.setElectronicPaymentId(initPosPaymentResponse.getPaywiserGatewayReferenceId());
        invoice.save(session, true);
        session.getTransaction().commit();
    }

    /**
     * Builds display text from five fields of a payment status response.
     */
    public static String generatePaymentInfo(CheckPosPaymentStatusResponse response) {
        return new PaymentInfoText(response.getRequestReferenceId(), response.getPaywiserGatewayReferenceId()
                , response.getCardScheme(), response.getCardType(), response.getPaymentStatusDescription())
                .createPaymentInfoText();
    }
}
