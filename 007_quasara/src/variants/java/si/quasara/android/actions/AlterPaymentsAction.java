/*
 * Replaces an existing order's payments with the set sent in an Android request. The change is
 * refused when the invoice was paid electronically, already has transitional payments, or the new
 * set equals the current one. Otherwise the old payments are removed and the new ones added and
 * saved in one transaction. A payment whose plugin is transitional is booked under the plugin's
 * transition method and handed to a PaymentPluginTransactionHandler only after the commit. Result
 * values and any plugin warning are written into the attributes map shared with the caller.
 */
package si.quasara.android.actions;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Source;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.android.MyPayment;
import si.quasara.android.PaymentsHelper;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPluginsHelper;
import si.quasara.blagajna.common.cashregister.paymentplugin.TransitionalPaymentPlugin;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.sale.data.PaymentMethodType;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;

public class AlterPaymentsAction extends AndroidServiceAction {
    private static final Logger LOG = Logger.getLogger(AlterPaymentsAction.class);

    private Source request;
    /**
     * Output map shared with the caller, which execute fills with the invoice and order ids, the
     * payment strings and possibly a warning.
     */
    private Map<String, String> attributes;
    private long orderId;

    public AlterPaymentsAction(Source request, Map<String, String> attributes, long orderId) throws IOException {
        this.request = request;
        this.attributes = attributes;
        this.orderId = orderId;
    }

    @Override
    public void execute() throws IOException {
        StringReader stringReader = new StringReader(getData(request));
        // The root element's attributes are read, and the "payments" attribute is parsed into the
        // set of requested payments.
        Map<String, String> requestAttributes = parseAttributes(getRootElement(stringReader));
        Set<MyPayment> newPayments = PaymentsHelper.parsePayments(requestAttributes.get("payments"));
        Session session = HibernateUtils.createSession();
        Transaction tx = null;
        try {
            SalesOrderDAO dao = SalesOrderDAO.getInstance(session);
            SalesOrder order = (SalesOrder)dao.findById(orderId, false);
            Invoice invoice = order.getValidInvoice();
            // These three checks run before any transaction begins, so a rejected request changes
            // nothing. Each throws a UserException with a localised message.
            if (invoice.isPayedElectronically()) {
                throw new UserException(I18n.i18n("AndroidService.AlterPaymentNotAllowed",
                        "Alter payment must be done on the till"));
            }
            if (invoice.hasTransitionalPaymentMethods()) {
                throw new UserException(I18n.i18n("AndroidService.AlterOfPendingPaymentNotAllowed",
                        "Alter payment can not be done for pending payments."));
            }
            if (!arePaymentsModified(order, newPayments)) {
                throw new UserException(I18n.i18n("PaymentMethodSelectionForm.DataNotChanged",
                        "You can not alter payment to same payments."));
            }
            tx = session.beginTransaction();
            // The old payments are removed inside the transaction before the new ones are created,
            // so a failure in the loop is rolled back together with the removal.
            order.removePayments(session);
            List<Payment> transitionalPayments = new ArrayList<Payment>();
            for (MyPayment myPayment : newPayments) {
                PaymentMethod paymentMethod = (PaymentMethod)session.get(PaymentMethod.class, myPayment.getPaymentMethodId());
                PaymentPlugin paymentPlugin = PaymentPluginsHelper.getPluginByCode(paymentMethod.getCode());
                // For a transitional plugin, the payment is booked under the method the plugin
                // supplies instead of the requested one. It is also remembered for the step after
                // the commit.
                boolean isTransitionalPayment = paymentPlugin instanceof TransitionalPaymentPlugin;
                if (isTransitionalPayment) {
                    paymentMethod = ((TransitionalPaymentPlugin)paymentPlugin).getTransitionPaymentMethod(session);
                }
                Payment payment = order.createPayment(paymentMethod, new Money(myPayment.getAmount()), invoice);
                // The pending flag follows the method actually booked, which for a transitional
                // payment is the plugin's transition method.
                payment.setPending(paymentMethod.isPendable());
                order.addPayment(payment, null, true);
                if (isTransitionalPayment) {
                    transitionalPayments.add(payment);
                }
            }
            order.save(session);
            tx.commit();
            // Transitional payments are handed over to their plugins only after the order is committed
            for (Payment transitionalPayment : transitionalPayments) {
                PaymentPlugin paymentPlugin = PaymentPluginsHelper.getPluginByCode(transitionalPayment.getPaymentMethod().getCode());
                startPaymentPluginTransaction((TransitionalPaymentPlugin)paymentPlugin, invoice, transitionalPayment);
            }
            attributes.put("invoiceId", String.valueOf(invoice.getId()));
            attributes.put("orderId", String.valueOf(orderId));
            attributes.put("paymentsString", PaymentsHelper.buildString(order.getPayments()));
            attributes.put("paymentMethodsUsed", PaymentsHelper.buildPaymentMethodsString(order.getPayments()));
        } catch (RuntimeException e) {
            // A rollback happens only while the transaction is open. tx is null for failures
            // before it begins and inactive after the commit, so a later failure leaves the saved
            // payments in place.
            if (tx != null && tx.isActive()) {
                tx.rollback();
            }
            throw e;
        } finally {
            session.close();
        }
    }

    /**
     * Only UserException is caught here, logged and turned into the "warning" attribute. Since
     * every failing payment writes the same key, the last failure's message is the one kept.
     */
    private void startPaymentPluginTransaction(TransitionalPaymentPlugin paymentPlugin,
                                               Invoice invoice,
                                               Payment transitionalPayment) {
        LOG.info("Resolving payment plugin transitional payment for invoice " + invoice.getNumber());
        try {
            new PaymentPluginTransactionHandler(paymentPlugin).handle(transitionalPayment, invoice, attributes);
        } catch (UserException e) {
            LOG.error("Error while resolving payment plugin transitional payment for invoice " +
                    invoice.getNumber(), e);
            attributes.put("warning", e.getLocalizedMessage());
        }
    }

    /**
     * Gives true when the counts differ or when some current payment finds no new payment with the
     * same method id and amount. Example: current {method 1 at 10, method 2 at 5} against new
     * {method 1 at 10, method 2 at 7} has equal sizes, but the second payment has no match, so the
     * result is true.
     */
    private boolean arePaymentsModified(SalesOrder order, Set<MyPayment> newPayments) {
        Set<Payment> payments = order.getPayments();
        if (payments.size() != newPayments.size()) return true;
        for (Payment payment : payments) {
            if (!hasMatchingPayment(payment, newPayments)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasMatchingPayment(Payment payment, Set<MyPayment> newPayments) {
        for (MyPayment newPayment : newPayments) {
            boolean hasSamePaymentMethod = payment.getPaymentMethod().getId().equals(newPayment.getPaymentMethodId());
            // Compares the amount paid in the order currency with compareTo, so only the numeric
            // value has to agree.
            boolean hasSameAmount = payment.getMoneyPaidInOrderCurrency().getAmount().
                    compareTo(newPayment.getAmount()) == 0;
            if (hasSamePaymentMethod && hasSameAmount) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives true at the first accepted payment whose method type is pendable. A method with no
     * type counts as not pendable.
     */
    private boolean hasPendablePaymentMethod(Invoice invoice) {
        for (AcceptedPayment payment : invoice.getAcceptedPayments()) {
            PaymentMethodType type = payment.getPaymentMethod().getType();
            if (type != null && type.isPendable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives true if any accepted payment on the invoice is still marked pending, and false for an
     * invoice with none.
     */
    private boolean hasPendingPayment(Invoice invoice) {
        for (AcceptedPayment payment : invoice.getAcceptedPayments()) {
            if (payment.isPending()) {
                return true;
            }
        }
        return false;
    }
}
