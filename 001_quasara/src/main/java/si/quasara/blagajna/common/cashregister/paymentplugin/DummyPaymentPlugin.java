/*
 * PaymentPlugin with no behaviour. Hooks that take no action have empty bodies, and the queries
 * return fixed values: null, false, 0, true for negative payments and the name "Dummy".
 * performBeforeInvoiceIssued is the one method that acts, calling the callback's onSuccess at once
 * so the caller's flow continues.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin;

import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.order.PaymentPluginMethod;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.gui.touchscreen.PaymentMethodSelectionForm;
import si.quasara.blagajna.order.gui.touchscreen.openordersform.OpenOrdersForm;
import si.quasara.blagajna.sale.data.PaymentMethod;

public class DummyPaymentPlugin extends PaymentPlugin {
    private static final Logger LOG = Logger.getLogger(DummyPaymentPlugin.class);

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
     * Always returns false, whatever order and method are passed.
     */
    @Override
    public boolean handlePaymentMethodSelection(Order order, PaymentMethod paymentMethod) {
        return false;
    }

    @Override
    public void performBeforeInvoiceIssued(JComponent parent, Money pluginPaymentAmount, Order order, java.util.List<OrderLine> orderLines, List<PaymentMethodSelectionForm.MethodAndAmount> selectedPayments, Session session, PaymentPluginCallback callback) {
        // Success is reported synchronously, before this method returns, and the amount, order
        // lines and selected payments are ignored.
        callback.onSuccess();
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
     * Callers receive null here, not a method object.
     */
    @Override
    public PaymentPluginMethod getPaymentPluginMethod() {
        return null;
    }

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
     * The callback is never invoked, so a caller that waits on it gets no result.
     */
    @Override
    public void voidElectronicPayment(JComponent owner,
                                      Invoice invoice,
                                      Set<AcceptedPayment> paymentsToVoid,
                                      Session session,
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
     * The timeout is a constant 0 seconds.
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

    @Override
    public void showIssueConfirmation(JComponent owner) {

    }
}
