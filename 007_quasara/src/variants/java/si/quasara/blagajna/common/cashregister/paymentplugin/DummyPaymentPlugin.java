/*
 * Payment plugin that performs no payment work: it reports itself disabled, describes no plugin
 * payment method and leaves every lifecycle hook empty. Invoice issuing still proceeds because
 * performBeforeInvoiceIssued reports success at once.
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

    /**
     * The base constructor calls this before this class is fully constructed; nothing is needed
     * here.
     */
    @Override
    public void initializeDatabase() {
    }

    @Override
    public void setPosPaymentForm(PaymentMethodSelectionForm posPaymentForm) {
    }

    @Override
    public CardReaderListener getPaymentMethodSelectionFormCardReaderListener() {
        return null;
    }

    @Override
    public boolean handlePaymentMethodSelection(Order order, PaymentMethod paymentMethod) {
        return false;
    }

    @Override
    public void performBeforeInvoiceIssued(final JComponent parent, Money pluginPaymentAmount, final Order order, final List<OrderLine> orderLines,
                                           final List<PaymentMethodSelectionForm.MethodAndAmount> selectedPayments, Session session, final PaymentPluginCallback callback) {
        // Reporting success synchronously lets the caller continue issuing the invoice with no
        // payment step.
        callback.onSuccess();
    }

    @Override
    public void performAfterInvoiceIssued(Invoice invoice, Session session, Money paymentPluginAmount) {

    }

    @Override
    public void performAfterInvoiceSaved(final JComponent parent, Invoice invoice, Session session) {

    }

    @Override
    public void performAfterPaymentChanged(final OpenOrdersForm parent, Invoice invoice, Session session) {

    }

    /**
     * Returns null; because isPluginEnabled is false, createPaymentMethodIfNeeded never reaches
     * the code that reads it.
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
     * Voids are never offered, so voidElectronicPayment below has no work to do.
     */
    @Override
    public boolean isVoidPossible(Date invoiceTimestamp) {
        return false;
    }

    @Override
    public void showElectronicPaymentMethodChangeConfirmation(JComponent owner) {

    }

    @Override
    public void voidElectronicPayment(JComponent owner, Invoice invoice, Set<AcceptedPayment> paymentsToVoid, Session session, VoidCallback callback) {

    }

    /**
     * Disabled, so createPaymentMethodIfNeeded in the base class does nothing.
     */
    @Override
    protected boolean isPluginEnabled() {
        return false;
    }

    @Override
    public void afterInvoicePrinted(final JComponent parent, final Invoice invoice, final Session session) {

    }

    /**
     * Allows negative payment amounts for this plugin.
     */
    @Override
    public boolean isNegativePaymentAllowed() {
        return true;
    }

    /**
     * Zero seconds, as no transaction is ever run.
     */
    @Override
    public int getTransactionTimeoutSeconds() {
        return 0;
    }

    @Override
    public Logger getLogger() {
        return LOG;
    }
}
