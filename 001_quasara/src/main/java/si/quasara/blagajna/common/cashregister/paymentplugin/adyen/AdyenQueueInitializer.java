/*
 * Hooks Adyen payments into the startup handling of AbstractOnStartupQueueInitializer. It supplies
 * the Adyen payment codes and turns each terminal check into an AdyenTerminalTransactionCheckTask,
 * which it places on the shared AdyenPendingTasksQueue. initialize must run before any task is
 * queued, because it is the only place the queue field is set. With addOnlyMaturePayments on, only
 * tasks whose payment is already mature are queued, and transitional payments lacking a terminal
 * ID are left alone. With it off, those payments are moved to the default payment method.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.adyen;

import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.cashregister.paymentplugin.AbstractOnStartupQueueInitializer;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.PaymentTerminal;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.common.workstation.data.WorkstationType;
import si.quasara.blagajna.order.PaymentPluginMethod;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.common.util.NetworkUtils;

public class AdyenQueueInitializer extends AbstractOnStartupQueueInitializer {

    private static final Logger LOG = Logger.getLogger(AdyenQueueInitializer.class);
    
    /**
     * Set once in a constructor; true limits work to mature payments, while false (the no-argument
     * default) also resolves payments that have no terminal ID.
     */
    private boolean addOnlyMaturePayments;
    private AdyenPendingTasksQueue queue;
    
    public AdyenQueueInitializer() {
        this(false);
    }
    
    public AdyenQueueInitializer(boolean addOnlyMaturePayments) {
        this.addOnlyMaturePayments = addOnlyMaturePayments;
    }
    
    @Override
    public void initialize() {
        LOG.info("OnStartupPaymentsResolver initialized");
        // Fetched before super.initialize so that any task created during base initialization
        // already has a queue to go into.
        this.queue = AdyenPendingTasksQueue.getInstance();
        super.initialize();
    }
    
    @Override
    protected void handlePendingPaymentsWithoutTerminalId(Session session, Set<Long> workstationIds, Workstation currentWorkstation) {
        // When only mature payments are added, transitional payments without a terminal ID are left untouched
        if (addOnlyMaturePayments) {
            return;
        }

        // Nothing is changed in development mode, or when NetworkUtils reports the host is on the
        // network with the given address prefix.
        if (Application.isDevelopmentMode() || NetworkUtils.isOnNetwork("192.168.57.")) {
            return;
        }
        
        WorkstationType workstationType = currentWorkstation.getWorkstationType();
        // A workstation with no type is handled like a PC; any other type returns without touching
        // payments.
        if (workstationType!=null && workstationType!=WorkstationType.PC) {
            return;
        }
        
        // Selects payments that still carry the transition or status-unknown code, are at least 3
        // seconds old, belong to the given workstations and have no terminal ID; the invoice is
        // fetched together with each payment.
        Query query = session.createQuery(
                  "SELECT ape FROM AcceptedPayment ape"
                + "  JOIN ape.paymentMethod pm"
                + "  JOIN ape.order o"
                + "  JOIN FETCH ape.invoice i"
                + "  JOIN i.workstation w"
                + " WHERE (pm.code = :transitionPaymentCode OR pm.code = :unknownPaymentCode) AND date_add(ape.timestamp, '3 seconds') < now()"
                + "   AND w.id IN (:workstationIds) AND ape.terminalId IS NULL");
        
        query.setParameter("transitionPaymentCode", getTransitionPaymentCode());
        query.setParameter("unknownPaymentCode", getStatusUnknownPaymentCode());
        query.setParameterList("workstationIds", workstationIds);
        List<AcceptedPayment> payments = query.list();
        for (AcceptedPayment payment : payments) {
            LOG.info("Found transitional payment without terminal ID set (Payment.ID=" + payment.getId() + ").");
            // Each payment commits in its own transaction, so payments already updated stay saved
            // if a later one fails.
            Transaction tx = session.beginTransaction();
            payment.setPending(false);
            payment.setPaymentMethod(GlobalSettings.getInstance(session).getDefaultPaymentMethod());
            payment.save(session);
            tx.commit();
            LOG.info("Transitional payment Payment.ID=" + payment.getId() + " set to default payment method.");
        }
    }
    
    @Override
    protected String getTransitionPaymentCode() {
        return PaymentPluginMethod.ADYEN_TRANSITION_PAYMENT_CODE.getCode();
    }
    
    @Override
    protected String getStatusUnknownPaymentCode() {
        return PaymentPluginMethod.ADYEN_STATUS_UNKNOWN_PAYMENT_CODE.getCode();
    }

    @Override
    protected boolean shouldIncludePaymentsWithoutReference() {
        return true;
    }

    @Override
    protected String getPaymentCode() {
        return PaymentPluginMethod.ADYEN_EXTERNAL_PAYMENT_METHOD_CODE.getCode();
    }

    @Override
    protected void createAndAddInQueueTerminalTransactionCheckTask(AcceptedPayment payment, PaymentTerminal terminal, Payment paymentToVoid) {
        AdyenTerminalTransactionCheckTask task = new AdyenTerminalTransactionCheckTask(payment, paymentToVoid, terminal);
        // Maturity is judged by the task itself, so the task is built before the check; with the
        // flag off every task is queued.
        if (addOnlyMaturePayments && !task.isPaymentMature()) {
            return;
        }
        queue.put(task);
    
    }
    
}
