/*
 * Callback base for tasks that are retried from a queue. It turns transaction outcomes into final
 * payment states through PaymentStatusResolver and sends failed status checks back to the
 * subclass's queue. A success settles the payment with ProcessedModifier, an unknown status
 * settles it with PaymentStatusUnknownModifier, and an exception calls addToQueue. A cancel or
 * unsuccessful result sets a one-way stop flag, after which these three handlers do nothing. Most
 * other events are empty hooks for subclasses to override.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.cashregister.paymentplugin.DefaultPaymentTerminalProvider;
import si.quasara.blagajna.common.cashregister.paymentplugin.TerminalNotFoundException;
import si.quasara.blagajna.common.cashregister.paymentplugin.TransitionalPaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.modifier.Modifier;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.modifier.PaymentStatusUnknownModifier;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.modifier.ProcessedModifier;
import si.quasara.blagajna.common.workstation.data.PaymentTerminal;
import si.quasara.blagajna.order.data.ElectronicPaymentSlip;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.common.hibernate.HibernateUtils;

public abstract class AbstractQueueTaskCallback<TASK extends ResolvablePaymentPluginTask,
                                                PLUGIN extends TransitionalPaymentPlugin>
                                                implements PaymentPluginTaskCallback {
    
    protected TASK task;
    
    protected PLUGIN plugin;
    
    /**
     * Set only by onCanceled and onUnsuccess and never cleared, so once set, canProceed stays
     * false for the life of this callback.
     */
    private AtomicBoolean stopFurtherProcessing = new AtomicBoolean(false);


    
    
    public AbstractQueueTaskCallback(TASK task, PLUGIN plugin) {
        this.task = task;
        this.plugin = plugin;
    }


    /**
     * Each settling handler checks this, so a success, unknown status or exception that arrives
     * after a cancel or unsuccessful result is ignored.
     */
    protected boolean canProceed() {
        return !stopFurtherProcessing.get();
    }


    @Override
    public void onTransactionVoidStarted(PaymentTransactionData pluginData, Payment payment) {}

    @Override
    public void onTransactionStarted(PaymentTransactionData pluginData, Payment payment) {}

    @Override
    public void onPending(String message) {}

    @Override
    public void onVoided(String message, String providersPaymentId, ElectronicPaymentSlip paymentSlip) {}

    @Override
    public void onTransactionStatusUnknown(String message) {
        if (canProceed()) {
            handlePaymentStatusResolved(task, new PaymentStatusUnknownModifier(plugin));
        }
    }

    @Override
    public void onTerminalTimeout(String message) {}

    @Override
    public void onTerminalBusy() {}

    @Override
    public void onTerminalOffline() {}

    @Override
    public void onTransactionStartFailure(Throwable e) {}

    @Override
    public void onCanceled(String message) {
        stopFurtherProcessing.set(true);
    }

    /**
     * Only stops further processing; nothing in this class settles an unsuccessful payment.
     */
    @Override
    public void onUnsuccess(String message, ElectronicPaymentSlip paymentSlip) {
        stopFurtherProcessing.set(true);
    }

    @Override
    public void onSuccess(String message, String providersPaymentId, ElectronicPaymentSlip paymentSlip) {
        // Forwards a null session to the four-argument form, which passes it on to the resolver.
        onSuccess(message, providersPaymentId, paymentSlip, null);
    }

    
    /**
     * Lets a caller supply its own Hibernate session for the resolution.
     */
    public void onSuccess(String message, String providersPaymentId, ElectronicPaymentSlip paymentSlip, Session session) {
        if (canProceed()) {
            handlePaymentStatusResolved(task, new ProcessedModifier(plugin, providersPaymentId, paymentSlip), session);
        }
    }

    
    @Override
    public void onException(String message) {
        getLogger().warn("Exception while resolving status for invoice " + task.getInvoice().getNumber() + ": " + message);
        // Retries only while processing is allowed; the warning is logged in either case.
        if (canProceed()) {
            addToQueue(task);
        }
    }

    
    public abstract void addToQueue(TASK task);

    
    /**
     * Both overloads are synchronized on the callback, so outcomes reported on different threads
     * do not run the resolver for this task at the same time.
     */
    protected synchronized void handlePaymentStatusResolved(ResolvablePaymentPluginTask task, Modifier modifier) {
        new PaymentStatusResolver().resolve(task, modifier);
    }
    
    
    protected synchronized void handlePaymentStatusResolved(ResolvablePaymentPluginTask task, Modifier modifier, Session session) {
        new PaymentStatusResolver().resolve(task, modifier, session);
    }

    
    @Override
    public void onCancellationException(String message) {}

    @Override
    public void updateDialogMessage(String message) {}

    @Override
    public void resetUiTimer() {}

    @Override
    public void onTransactionFailedOnService(String message) {}

    
    /**
     * Always uses a new session and closes it before returning. An unknown terminal ID comes out
     * as a RuntimeException wrapping TerminalNotFoundException.
     */
    @Override
    public PaymentTerminal reloadTerminalInSession(PaymentTerminal terminal) {
        Session session = HibernateUtils.createSession();
        try {
            return DefaultPaymentTerminalProvider.getInstance().getTerminal(terminal.getTerminalId(), session);
        }
        catch (TerminalNotFoundException e) {
            throw new RuntimeException(e);
        }
        finally {
            session.close();
        }
    }


    /**
     * Logger used for the exception warning, so the message appears under the logger the subclass
     * chooses.
     */
    public abstract Logger getLogger();

}
