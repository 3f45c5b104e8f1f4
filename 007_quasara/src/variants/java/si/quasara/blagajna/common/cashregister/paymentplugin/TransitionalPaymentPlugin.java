/*
 * Extends PaymentPlugin for plugins that keep two extra stored payment methods: a transition
 * method and a status-unknown method. Subclasses supply both as PaymentPluginMethod templates.
 * This class makes sure matching PaymentMethod rows exist, finds them by the template code, and
 * moves payments between methods. Payment updates run through SessionSafePaymentOperation, each
 * committing its own transaction. Both before-hooks call validateSettings first, and after an
 * invoice is issued, pendable accepted payments are flagged as pending.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin;

import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.android.actions.paymentplugin.InternalTransactionId;
import si.quasara.android.actions.paymentplugin.PaymentPluginType;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentTransactionData;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.PaymentPluginMethod;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.gui.touchscreen.PaymentMethodSelectionForm;
import si.quasara.blagajna.order.gui.touchscreen.openordersform.OpenOrdersForm;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.hibernate.HibernateUtils;

public abstract class TransitionalPaymentPlugin extends PaymentPlugin {


    /**
     * Runs the base setup first, then does nothing more unless the plugin is enabled. It opens its
     * own session so both lookups and any inserts commit together, and the finally block closes
     * the session even when a save throws.
     */
    @Override
    protected void createPaymentMethodIfNeeded() {
        super.createPaymentMethodIfNeeded();

        if (isPluginEnabled()) {
            Session session = HibernateUtils.createSession();
            try {
                Transaction tx = session.beginTransaction();

                PaymentMethod transitionMethod = getTransitionPaymentMethod(session);
                // A null result means no row with the template's code exists yet, so one is built
                // from the template and saved. A second run therefore inserts nothing.
                if (transitionMethod == null) {
                    transitionMethod = createTransitionPaymentMethod();
                    transitionMethod.save(session);
                }

                PaymentMethod unknownMethod = getStatusUnknownPaymentMethod(session);
                if (unknownMethod == null) {
                    unknownMethod = createStatusUnknownPaymentMethod();
                    unknownMethod.save(session);
                }

                tx.commit();
            } finally {
                session.close();
            }
        }
    }

    /**
     * Copies the transaction id into the payment's electronic payment id and saves it inside its
     * own transaction.
     */
    public void saveTransactionDataToPayment(Session session, Payment payment, PaymentTransactionData transactionData) {
        new SessionSafePaymentOperation() {
            @Override
            void executeOperation(Session session, Payment payment) {
                Transaction tx = session.beginTransaction();

                payment.setElectronicPaymentId(transactionData.getTransactionId());
                // The terminal id is only written when the transaction data carries one, so an
                // existing terminal id stays unchanged otherwise.
                if (transactionData.isTerminalSet()) {
                    payment.setPaymentTerminalId(transactionData.getTerminalId());
                }
                payment.save(session);

                tx.commit();
            }
        }.perform(session, payment);
    }

    /**
     * Matches the payments against this plugin's transition template using the inherited
     * findPayment.
     */
    public Payment findPluginTransitionPayment(Set<? extends Payment> payments) {
        return findPayment(payments, getTransitionPaymentMethod());
    }

    /**
     * Both private builders turn a subclass template into a new PaymentMethod for
     * createPaymentMethodIfNeeded to save.
     */
    private PaymentMethod createTransitionPaymentMethod() {
        return createPaymentMethod(getTransitionPaymentMethod());
    }

    private PaymentMethod createStatusUnknownPaymentMethod() {
        return createPaymentMethod(getStatusUnknownPaymentMethod());
    }

    /**
     * Finds the stored transition payment method of this plugin, or null if it does not exist yet.
     */
    public PaymentMethod getTransitionPaymentMethod(Session session) {
        return PaymentMethodDAO.getInstance(session).findByCode(getTransitionPaymentMethod().getCode());
    }

    /**
     * Finds the stored status unknown payment method of this plugin, or null if it does not exist yet.
     * Payments are switched to it when their status cannot be determined.
     */
    public PaymentMethod getStatusUnknownPaymentMethod(Session session) {
        return PaymentMethodDAO.getInstance(session).findByCode(getStatusUnknownPaymentMethod().getCode());
    }

    /**
     * Flags every accepted payment whose method is pendable, not only this plugin's payments. The
     * flag is only set on the objects; nothing is saved here, and the session and amount are not
     * used.
     */
    @Override
    public void performAfterInvoiceIssued(Invoice invoice, Session session, Money paymentPluginAmount) {

        //Payments with a pendable payment method are marked as pending
        for (AcceptedPayment payment : invoice.getAcceptedPayments()) {
            if (payment.getPaymentMethod().isPendable()) {
                payment.setPending(true);
            }
        }
    }

    /**
     * Intentionally does nothing after the invoice is saved.
     */
    @Override
    public void performAfterInvoiceSaved(JComponent parent, Invoice invoice, Session session) {
    }

    /**
     * Does no payment work before issuing: it validates the settings and immediately reports
     * success. If validateSettings throws, onSuccess is never reached.
     */
    @Override
    public void performBeforeInvoiceIssued(JComponent parent, Money pluginPaymentAmount, Order order, List<OrderLine> orderLines, List<PaymentMethodSelectionForm.MethodAndAmount> selectedPayments, Session session, PaymentPluginCallback paymentPluginCallback) {
        validateSettings();
        paymentPluginCallback.onSuccess();
    }

    /**
     * Settings are validated before the base class handles the payment change.
     */
    @Override
    public void performBeforePaymentChanged(OpenOrdersForm parent, Invoice invoice, Money pluginPaymentAmount, List<PaymentMethodSelectionForm.MethodAndAmount> selectedPayments, Session session, PaymentsUpdateHandler paymentsUpdateHandler) {
        validateSettings();
        super.performBeforePaymentChanged(parent, invoice, pluginPaymentAmount, selectedPayments, session, paymentsUpdateHandler);
    }

    /**
     * Looks up the stored status-unknown method in the operation's session, so
     * createPaymentMethodIfNeeded must already have stored it, because the lookup gives null
     * otherwise. The log line is written only after the commit succeeds.
     */
    public void changeToStatusUnknownPaymentMethod(Payment transitionPayment, Session session) {
        new SessionSafePaymentOperation() {
            @Override
            void executeOperation(Session session, Payment payment) {
                Transaction tx = session.beginTransaction();

                payment.setPaymentMethod(getStatusUnknownPaymentMethod(session));
                payment.save(session);
                tx.commit();
                getLogger().info("Payment method type changed to status unknown payment method in payment with ID " + payment.getId());
            }
        }.perform(session, transitionPayment);
    }


    /**
     * Its code is the key used to find and to create the stored transition method.
     */
    public abstract PaymentPluginMethod getTransitionPaymentMethod();

    /**
     * Its code is the key used to find and to create the stored status-unknown method.
     */
    public abstract PaymentPluginMethod getStatusUnknownPaymentMethod();

    public abstract InternalTransactionId handleAndroidTransactionAction(Invoice invoice, Payment payment);

    /**
     * Called at the start of both before-hooks, ahead of any other work they do.
     */
    public abstract void validateSettings();

    public abstract PaymentPluginType getAndroidPluginType();
}
