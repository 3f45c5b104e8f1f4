/*
 * TransitionalPaymentPlugin with no behaviour. Most hooks have empty bodies, and the lookups of
 * the transition, status-unknown and plugin payment methods, the card reader listener, the Android
 * plugin type and the internal transaction ID all return null. Fixed answers fill the rest: not
 * enabled, void not possible, negative payments allowed, a 0-second timeout and the name "Dummy".
 * Only performBeforeInvoiceIssued acts, reporting success at once through the callback.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin;

import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.android.actions.paymentplugin.InternalTransactionId;
import si.quasara.android.actions.paymentplugin.PaymentPluginType;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.order.PaymentPluginMethod;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.gui.touchscreen.PaymentMethodSelectionForm;
import si.quasara.blagajna.order.gui.touchscreen.openordersform.OpenOrdersForm;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.UserException;

public class DummyTransitionalPaymentPlugin extends TransitionalPaymentPlugin {
    private static final Logger LOG = Logger.getLogger(DummyTransitionalPaymentPlugin.class);

    @Override
    public void initializeDatabase() {

    }

    @Override
    public void setPosPaymentForm(PaymentMethodSelectionForm posPaymentForm) {

    }

    /**
     * No card reader listener is supplied.
     */
    @Override
    public CardReaderListener getPaymentMethodSelectionFormCardReaderListener() {
        return null;
    }

    /**
     * Always returns false for any order and payment method.
     */
    @Override
    public boolean handlePaymentMethodSelection(Order order, PaymentMethod paymentMethod) {
        return false;
    }

    @Override
    public void performBeforeInvoiceIssued(JComponent parent, Money pluginPaymentAmount, Order order, java.util.List<OrderLine> orderLines, List<PaymentMethodSelectionForm.MethodAndAmount> selectedPayments, Session session, PaymentPluginCallback callback) {
        // The callback's onSuccess runs before this method returns, and every other argument is
        // ignored.
        callback.onSuccess();
    }

    /**
     * Never throws, so any status-unknown payment passes this validation.
     */
    @Override
    public void validateStatusUnknownPaymentAlterationPossible(Payment statusUnknownPayment) throws UserException {

    }

    /**
     * Both the transition method and the status-unknown method are null for this plugin.
     */
    @Override
    public PaymentPluginMethod getTransitionPaymentMethod() {
        return null;
    }

    @Override
    public PaymentPluginMethod getStatusUnknownPaymentMethod() {
        return null;
    }

    /**
     * No Android transaction is started, and a null ID is returned whatever the invoice, payment
     * and alter flag are.
     */
    @Override
    public InternalTransactionId handleAndroidTransactionAction(Invoice invoice, Payment transitionalPayment, boolean isAlterPayment) {
        return null;
    }

    /**
     * Accepts any settings without throwing.
     */
    @Override
    public void validateSettings() {

    }

    /**
     * No Android plugin type is reported.
     */
    @Override
    public PaymentPluginType getAndroidPluginType() {
        return null;
    }

    @Override
    public void performAfterInvoiceIssued(Invoice invoice, Session session, Money paymentPluginAmount) {
    }

    @Override
    public void performAfterInvoiceSaved(JComponent parent, Invoice invoice, Session session) {
    }

    @Override
    public void performAfterPaymentChanged(OpenOrdersForm parent, Invoice invoice, Session session) {

    }

    /**
     * Callers receive null here as well.
     */
    @Override
    public PaymentPluginMethod getPaymentPluginMethod() {
        return null;
    }

    /**
     * Returns the same name as DummyPaymentPlugin.
     */
    @Override
    public String getName() {
        return "Dummy";
    }

    /**
     * Returns false for every invoice timestamp.
     */
    @Override
    public boolean isVoidPossible(Date invoiceTimestamp) {
        return false;
    }

    @Override
    public void showElectronicPaymentVoidConfirmation(JComponent owner) {

    }

    /**
     * The callback is never called and the payments to void are left untouched.
     */
    @Override
    public void voidTransitionalElectronicPayment(JComponent owner, Invoice invoice, Set<AcceptedPayment> paymentsToVoid, Session session,
                                                  VoidCallback callback) { }

    /**
     * Always reports the plugin as disabled.
     */
    @Override
    protected boolean isPluginEnabled() {
        return false;
    }

    @Override
    public void afterInvoicePrinted(JComponent parent, Invoice invoice, Session session) {

    }

    /**
     * Negative amounts are accepted unconditionally.
     */
    @Override
    public boolean isNegativePaymentAllowed() {
        return true;
    }

    /**
     * The transaction timeout is a constant 0 seconds.
     */
    @Override
    public int getTransactionTimeoutSeconds() {
        return 0;
    }

    /**
     * Returns this class's own static logger.
     */
    @Override
    public Logger getLogger() {
        return LOG;
    }

    @Override
    public void onApplicationStartup() {

    }
}
