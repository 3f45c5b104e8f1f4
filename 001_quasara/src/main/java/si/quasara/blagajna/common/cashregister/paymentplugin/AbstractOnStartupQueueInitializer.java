/*
 * Base for payment plugins that, at startup, find payments left in a transition or unknown state
 * on terminals this workstation manages and queue a check task for each. initialize runs on a new
 * thread with its own Hibernate session and collects terminal and workstation ids. It runs the
 * terminal-id query, then hands the workstation ids to the subclass for payments that lack a
 * terminal id. Subclasses supply the payment-method codes, whether payments without an electronic
 * reference count, and how tasks are built and queued.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.workstation.data.PaymentTerminal;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.dao.OrderDAO;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.common.hibernate.HibernateUtils;

public abstract class AbstractOnStartupQueueInitializer {

    private static final Logger LOG = Logger.getLogger(AbstractOnStartupQueueInitializer.class);

    public void initialize() {
        // The work runs off the calling thread, so initialize returns at once and its outcome
        // shows only through logs and queued tasks.
        new Thread(() -> {
            Session session = HibernateUtils.createSession();
            try {
                Set<String> terminalIds = new HashSet<>();
                Set<Long> workstationIds = new HashSet<>();
                Workstation currentWorkstation = Workstation.currentWorkstation(session);
                for (PaymentTerminal paymentTerminal : DefaultPaymentTerminalProvider.getInstance().getAllManageableTerminals(currentWorkstation, session)) {
                    terminalIds.add(paymentTerminal.getTerminalId());
                    workstationIds.add(paymentTerminal.getWorkstation().getId());
                }
                // With no manageable terminals there is nothing to check; the finally block still
                // closes the session.
                if (terminalIds.isEmpty()) {
                    return;
                }

                // Only TerminalNotFoundException is caught downstream; any other exception ends
                // the thread after finally closes the session.
                handlePendingPayments(session, terminalIds);
                handlePendingPaymentsWithoutTerminalId(session, workstationIds, currentWorkstation);
            } finally {
                session.close();
            }
        }).start();
    }

    protected abstract void handlePendingPaymentsWithoutTerminalId(Session session, Set<Long> workstationIds, Workstation currentWorkstation);

    private void handlePendingPayments(Session session, Set<String> terminalIds) {
        // Selects accepted payments made with the transition or status-unknown method on one of
        // the collected terminals. The invoice is fetched eagerly because getPaymentToVoid reads
        // it. When shouldIncludePaymentsWithoutReference is false, payments without an electronic
        // payment id are left out.
        Query query = session.createQuery(
                "SELECT ape FROM AcceptedPayment ape "
                        + "JOIN ape.paymentMethod pm "
                        + "JOIN ape.order o "
                        + "JOIN FETCH ape.invoice i "
                        + "WHERE (pm.code = :transitionPaymentCode OR pm.code = :unknownPaymentCode) "
                        + (shouldIncludePaymentsWithoutReference() ? "" : "AND ape.electronicPaymentId IS NOT NULL ")
                        + "AND ape.terminalId IN (:terminalIds)"
        );
        query.setParameter("transitionPaymentCode", getTransitionPaymentCode());
        query.setParameter("unknownPaymentCode", getStatusUnknownPaymentCode());
        query.setParameterList("terminalIds", terminalIds);
        List<AcceptedPayment> payments = query.list();
        for (AcceptedPayment payment : payments) {
            try {
                PaymentTerminal terminal = DefaultPaymentTerminalProvider.getInstance().getTerminal(payment.getPaymentTerminalId(), session);

                createAndAddInQueueTerminalTransactionCheckTask(payment, terminal, getPaymentToVoid(payment));
            } catch (TerminalNotFoundException e) {
                // A payment whose terminal cannot be resolved is logged and skipped, so the
                // remaining payments still get queued.
                LOG.warn(e.getMessage());
            }
        }
    }

    /**
     * Only a negative amount can have a payment to void; zero or positive amounts return null. For
     * a negative amount it finds the order that this invoice's order replaced. It returns that
     * order's first payment whose method code equals getPaymentCode, or null when there is no
     * replaced order or no such payment.
     */
    private Payment getPaymentToVoid(Payment payment) {
        if (!payment.getMoneyPaidInOrderCurrency().isNegative()) {
            return null;
        }
        Invoice invoice = payment.getInvoice();
        // The lookup runs in the invoice's own session.
        Order replacedOrder = OrderDAO.getInstance(invoice.getSession()).findReplacedOrder(invoice.getOrder());
        if (replacedOrder != null) {
            for (Payment replacedOrderPayment : replacedOrder.getPayments()) {
                if (getPaymentCode().equals(replacedOrderPayment.getPaymentMethod().getCode())) {
                    return replacedOrderPayment;
                }
            }
        }
        return null;
    }

    protected abstract String getTransitionPaymentCode();

    protected abstract String getPaymentCode();

    protected abstract String getStatusUnknownPaymentCode();

    protected abstract boolean shouldIncludePaymentsWithoutReference();

    protected abstract void createAndAddInQueueTerminalTransactionCheckTask(AcceptedPayment payment, PaymentTerminal terminal, Payment paymentToVoid);

}
