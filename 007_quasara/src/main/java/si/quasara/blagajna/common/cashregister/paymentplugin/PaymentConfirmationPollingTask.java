/*
 * Background job that polls a payment provider, through the subclass's checkForConfirmation, for
 * the outcome of one invoice's electronic payment. run loops every polling interval until a
 * concluded answer, a cancel or the timeout. A confirmed payment gets its info stored and its
 * plugin payment marked not pending, while a rejected or never-concluded one is switched to a
 * fallback payment method. Each outcome ends by notifying the runner's listeners with the order
 * ID. cancel needs the self-removal hook set first, which PaymentConfirmationTaskRunner.runTask
 * does before starting the thread.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin;

import org.apache.http.concurrent.Cancellable;
import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.common.hibernate.HibernateUtils;

public abstract class PaymentConfirmationPollingTask implements Runnable, Cancellable{

    private static final Logger LOG = Logger.getLogger(PaymentConfirmationPollingTask.class);

    protected Invoice invoice;
    /**
     * Volatile because cancel() may set it from another thread while the polling loop reads it.
     */
    private volatile boolean isFinished = false;
    private SelfRemovableHook setSelfRemovableHook;
    private PaymentPlugin plugin;

    public PaymentConfirmationPollingTask(Invoice invoice, PaymentPlugin plugin){
        this.plugin = plugin;
        this.invoice = invoice;
    }

    public Invoice getInvoice(){
        return invoice;
    }

    public void setSelfRemovableHook(SelfRemovableHook selfRemovableHook){
        setSelfRemovableHook = selfRemovableHook;
    }

    @Override
    public void run(){
        waitForConfirmation();
    }

    /**
     * Example: with a 2000 ms interval and a 60000 ms timeout, at most about 30 checks run before
     * the timeout ends the loop. After a concluded answer, cancel() sets isFinished, but the loop
     * still sleeps one interval before exiting.
     */
    private void waitForConfirmation(){
        boolean concluded = false;
        long startTimestamp = System.currentTimeMillis();
        while(!isFinished && System.currentTimeMillis()<startTimestamp + getThreadTimeoutMilliseconds()){
            try{
                Confirmation confirmation = checkForConfirmation();
                concluded = confirmation.isConcluded();
                if(concluded){
                    if(confirmation.isConfirmed()){
                        updatePaymentInfo();
                    }else{
                        changeToDefaultPaymentMethod();
                    }
                    cancel();
                }
            }catch(Exception ex){
                LOG.error("Error in polling task", ex);
            }
            sleepMillis(getPollingIntervalMilliseconds());
        }
        // Also reached when the runner's remove() stops the loop early: without a concluded
        // answer, the payment falls back to another method.
        if(! concluded){
            changeToDefaultPaymentMethod();
        }
    }

    /**
     * Sets the stop flag first, so even if the hook throws and false is returned, the polling loop
     * still ends.
     */
    public boolean cancel(){
        try{
            isFinished = true;
            setSelfRemovableHook.removeFromContainer();
            return true;
        }catch(Throwable e){
            return false;
        }
    }

    protected void updatePaymentInfo(){
        new InvoiceUpdater(){
            @Override
            public void modify(Invoice invoice, Session session){
                invoice.setElectronicPaymentInfo(getPaymentInfo());
                setPaymentNotPending(invoice, session);
            }
        }.update(invoice);
        LOG.info("Payment info updated. Invoice = "+invoice.getNumber());
        PaymentConfirmationTaskRunner.getInstance().notifyListeners(invoice.getOrder().getId());
    }

    /**
     * Clears the invoice's electronic payment ID, marks the plugin payment not pending and
     * notifies listeners; unlike updatePaymentInfo, it stores no payment info.
     */
    protected void clearPaymentData(){
        new InvoiceUpdater(){
            @Override
            public void modify(Invoice invoice, Session session){
                invoice.setElectronicPaymentId(null);
                setPaymentNotPending(invoice, session);
            }
        }.update(invoice);
        PaymentConfirmationTaskRunner.getInstance().notifyListeners(invoice.getOrder().getId());
    }

    /**
     * Runs the fallback in its own session. DefaultUnsuccessfulPaymentHandler prefers the method
     * in use before the latest payment amendment and uses the global default only when none is
     * found.
     */
    protected void changeToDefaultPaymentMethod(){
        Session session = HibernateUtils.createSession();
        try{
            new DefaultUnsuccessfulPaymentHandler(plugin).handle(session, invoice, GlobalSettings.getInstance(session).getDefaultPaymentMethod());
        }finally{
            session.close();
        }
        PaymentConfirmationTaskRunner.getInstance().notifyListeners(invoice.getOrder().getId());
    }

    /**
     * The invoice's accepted payments must contain the plugin's payment, as findPluginPayment
     * throws NoSuchElementException otherwise.
     */
    private void setPaymentNotPending(Invoice invoice, Session session){
        Payment payment = plugin.findPluginPayment(invoice.getAcceptedPayments());
        payment.setPending(false);
        payment.save(session);
        LOG.info(new StringBuilder().append("Changing pending status. Invoice = ").append(invoice.getNumber()).append(" pending = ").append(false).toString());
    }

    private void sleepMillis(long millis){
        try{
            Thread.sleep(millis);
        }catch(InterruptedException e){
        }
    }

    protected abstract long getPollingIntervalMilliseconds();

    protected abstract long getThreadTimeoutMilliseconds();

    protected abstract String getPaymentInfo();

    protected abstract String getTransactionReference();

    protected abstract Confirmation checkForConfirmation();

    public interface SelfRemovableHook{
        void removeFromContainer();
    }

    /**
     * Inner, non-static class, so subclasses build it inside the task; concluded false means keep
     * polling, and confirmed matters only once concluded is true.
     */
    public class Confirmation{

        private boolean concluded;
        private boolean confirmed;

        public Confirmation(boolean concluded, boolean confirmed){
            this.concluded = concluded;
            this.confirmed = confirmed;
        }

        public boolean isConcluded(){
            return concluded;
        }

        public boolean isConfirmed(){
            return confirmed;
        }
    }

}
