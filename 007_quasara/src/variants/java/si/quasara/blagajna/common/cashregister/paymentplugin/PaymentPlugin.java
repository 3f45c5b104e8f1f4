/*
 * Base for payment plugins that take part in invoice issuing and payment changes and that own one
 * payment method, identified by the plugin's method code. Subclasses describe that method and
 * implement the lifecycle hooks. The base creates the method in the database when enabled, finds
 * the plugin's payment among a set of payments, and converts a payment either to the plugin method
 * or to the global default. Payment edits go through SessionSafePaymentOperation, which works in
 * the caller's open session or in a new session it opens, reloads into and closes.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.cashregister.PaymentMethodSelectionPlugin;
import si.quasara.blagajna.common.cashregister.Plugin;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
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
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.data.Language;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.FiscalisationManagerFactory;

public abstract class PaymentPlugin implements Plugin, PaymentMethodSelectionPlugin {

    /**
     * initializeDatabase is an overridable call made from the constructor, so subclass field
     * initializers have not run yet when it executes.
     */
    public PaymentPlugin() {
        initializeDatabase();
    }

    /**
     * Checks the current user's party as sales agent only when fiscalisation is enabled in the
     * global settings; otherwise it does nothing.
     */
    public static void validateUserTaxNumber() {
        if (GlobalSettings.getInstance().isFiscalisationNeeded()) {
            FiscalisationManagerFactory.getInstance().validateSalesAgent(User.currentUser().getParty());
        }
    }

    @Override
    public boolean handlePaymentMethodSelection(Order order, PaymentMethod paymentMethod) {
        return false;
    }

    /**
     * Only for an enabled plugin: looks up the method by the plugin's code and saves a new one
     * when none is found, in one transaction on a session that is closed afterwards.
     */
    protected void createPaymentMethodIfNeeded() {
        if (isPluginEnabled()) {
            Session session = HibernateUtils.createSession();
            try {
                Transaction tx = session.beginTransaction();
                PaymentMethod paymentMethod = getPaymentMethod(session);
                if (paymentMethod == null) {
                    paymentMethod = createPaymentMethod();
                    paymentMethod.save(session);
                }
                tx.commit();
            } finally {
                session.close();
            }
        }
    }

    private PaymentMethod createPaymentMethod() {
        return createPaymentMethod(getPaymentPluginMethod());
    }

    /**
     * The names map gets a single entry, the method name under the default language, unless a
     * subclass overrides setPaymentMethodName; the method is stored as not editable.
     */
    @NotNull
    protected PaymentMethod createPaymentMethod(PaymentPluginMethod method) {
        PaymentMethod paymentMethod = new PaymentMethod(method.getCode(), method.getName(), method.getDescription(), false, null, false, false);
        paymentMethod.setType(method.getMethodType());
        HashMap<Language, String> map = new HashMap<Language, String>();
        Language defaultLanguage = GlobalSettings.getInstance().getDefaultLanguage();
        setPaymentMethodName(method.getName(), map, defaultLanguage);
        paymentMethod.setNames(map);
        paymentMethod.setEditable(false);
        return paymentMethod;
    }

    protected void setPaymentMethodName(String name, HashMap<Language, String> map, Language language) {
        map.put(language, name);
    }

    /**
     * Replaces the payment with a copy bound to the plugin's payment method, carrying the
     * provider's payment ID and the old terminal ID. Both payments end not pending, and the
     * replacement is recorded under the system user.
     */
    public void updateToPluginPaymentMethod(Session session, Payment pluginPayment, final String providersPaymentId) {
        new SessionSafePaymentOperation() {
            @Override
            void executeOperation(Session session, Payment payment) {
                payment.setPending(false);
                Payment newPayment = payment.createCopy();
                newPayment.setPaymentMethod(getPaymentMethod(session));
                newPayment.setElectronicPaymentId(providersPaymentId);
                newPayment.setPending(false);
                newPayment.setPaymentTerminalId(payment.getPaymentTerminalId());
                payment.getInvoice().getOrder().replacePayment(payment, newPayment, session, true, User.getMgSystemUser(session));
                // A transaction the caller already has active is joined, and committing stays the
                // caller's job; otherwise a transaction is started here and committed right after
                // the saves.
                Transaction transaction = session.getTransaction();
                boolean isTransactionActive = transaction.isActive();
                if (!isTransactionActive) {
                    session.beginTransaction();
                }
                newPayment.save(session);
                payment.save(session);
                if (!isTransactionActive) {
                    session.getTransaction().commit();
                }
                getLogger().info("Payment method type changed to plugin payment method in payment with ID " + payment.getId());
            }
        }.perform(session, pluginPayment);
    }

    /**
     * Changes the payment in place instead of replacing it: the terminal and electronic payment
     * IDs are cleared and the global default method is set.
     */
    public void changeToDefaultPaymentMethod(Payment payment, Session session) {
        new SessionSafePaymentOperation() {
            @Override
            void executeOperation(Session session, Payment payment) {
                payment.setPaymentTerminalId(null);
                payment.setElectronicPaymentId(null);
                payment.setPending(false);
                payment.setPaymentMethod(GlobalSettings.getInstance(session).getDefaultPaymentMethod());
                Transaction transaction = session.getTransaction();
                boolean isTransactionActive = transaction.isActive();
                if (!isTransactionActive) {
                    session.beginTransaction();
                }
                payment.save(session);
                if (!isTransactionActive) {
                    session.getTransaction().commit();
                }
                getLogger().info("Payment method type changed to default payment method in payment with ID " + payment.getId());
            }
        }.perform(session, payment);

    }

    /**
     * The default runs no plugin step and calls updateData at once.
     */
    public void performBeforePaymentChanged(final OpenOrdersForm parent, final Invoice invoice, Money pluginPaymentAmount, List<PaymentMethodSelectionForm.MethodAndAmount> selectedPayments, Session session,
                                            PaymentsUpdateHandler paymentsUpdateHandler) {
        paymentsUpdateHandler.updateData();
    }

    public abstract void performBeforeInvoiceIssued(final JComponent parent, Money pluginPaymentAmount, final Order order, final List<OrderLine> orderLines,
                                                    final List<PaymentMethodSelectionForm.MethodAndAmount> selectedPayments, Session session, final PaymentPluginCallback callback);

    public abstract void performAfterInvoiceIssued(Invoice invoice, Session session, Money paymentPluginAmount);

    public abstract void performAfterInvoiceSaved(final JComponent parent, Invoice invoice, Session session);

    public abstract void performAfterPaymentChanged(final OpenOrdersForm parent, Invoice invoice, Session session);

    /**
     * createPaymentMethodIfNeeded treats a null result as meaning no method is stored for the
     * plugin's code.
     */
    public PaymentMethod getPaymentMethod(Session session) {
        return PaymentMethodDAO.getInstance(session).findByCode(getPaymentPluginMethod().getCode());
    }

    @NotNull
    public abstract PaymentPluginMethod getPaymentPluginMethod();

    public abstract String getName();

    public abstract boolean isVoidPossible(Date invoiceTimestamp);

    public abstract void showElectronicPaymentMethodChangeConfirmation(JComponent owner);

    public abstract void voidElectronicPayment(JComponent owner, Invoice invoice, Set<AcceptedPayment> paymentsToVoid, Session session, VoidCallback callback);

    @Override
    public void setPosPaymentForm(PaymentMethodSelectionForm posPaymentForm) {

    }

    public Payment findPluginPayment(Set<? extends Payment> payments) {
        return findPayment(payments, getPaymentPluginMethod());
    }

    /**
     * Returns the first payment, in the set's iteration order, whose method code equals the given
     * code. A null payment-method code is read through emptyIfNull, so it does not throw; no match
     * throws NoSuchElementException.
     */
    @NotNull
    protected Payment findPayment(Set<? extends Payment> payments, PaymentPluginMethod paymentMethodCode) {
        for (Payment payment : payments) {
            if (StringUtils.emptyIfNull(payment.getPaymentMethod().getCode()).equals(paymentMethodCode.getCode()))
                return payment;
        }
        throw new NoSuchElementException();
    }

    protected abstract boolean isPluginEnabled();

    public abstract void afterInvoicePrinted(final JComponent parent, final Invoice invoice, final Session session);

    public abstract boolean isNegativePaymentAllowed();

    public abstract int getTransactionTimeoutSeconds();

    public abstract Logger getLogger();

    /**
     * Lets a payment edit run whether or not the caller's session is still usable.
     */
    abstract class SessionSafePaymentOperation {

        abstract void executeOperation(Session session, Payment payment);

        void perform(Session session, Payment payment) {
            // A null or closed session cannot be used, so the payment is reloaded into a fresh
            // session that is closed afterwards, and a payment deleted meanwhile raises a
            // UserException. With an open session, the given payment object is used as is, without
            // reloading.
            if (session == null || !session.isOpen()) {
                Session newSession = HibernateUtils.createSession();
                try {
                    Payment reloadedPayment = (Payment) HibernateUtils.loadInSession(newSession, payment);
                    if (reloadedPayment == null) {
                        throw new UserException("Payment does not exists any more.");
                    }
                    executeOperation(newSession, reloadedPayment);
                } finally {
                    newSession.close();
                }
            } else {
                executeOperation(session, payment);
            }
        }
    }

    /**
     * Callback that performBeforePaymentChanged calls to apply the payment update.
     */
    public interface PaymentsUpdateHandler {
        void updateData();
    }

}
