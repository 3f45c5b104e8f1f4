/*
 * Process-wide registry that starts one polling thread per invoice awaiting electronic payment
 * confirmation and keeps the running tasks keyed by invoice ID. Tasks drop themselves from the map
 * through a hook when cancelled. They report outcomes back through notifyListeners, which informs
 * registered listeners and the broadcasting system. Access to the map is guarded by this object's
 * monitor.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin;

import java.util.HashMap;
import java.util.Map;

import javax.swing.event.EventListenerList;

import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.common.util.StringUtils;

public class PaymentConfirmationTaskRunner{

    private EventListenerList listeners = new EventListenerList();
    private Map<Long, PaymentConfirmationPollingTask> tasks = new HashMap<Long, PaymentConfirmationPollingTask>();
    private static PaymentConfirmationTaskRunner instance;

    private PaymentConfirmationTaskRunner(){
    }

    public static synchronized PaymentConfirmationTaskRunner getInstance(){
        if(instance==null){
            instance = new PaymentConfirmationTaskRunner();
        }
        return instance;
    }

    public synchronized boolean isTaskRunning(Invoice invoice){
        return tasks.containsKey(invoice.getId());
    }

    public synchronized void runTask(PaymentConfirmationPollingTask task){
        Invoice invoice = task.getInvoice();
        final Long invoiceId = invoice.getId();
        if(invoiceId==null)
            throw new AssertionError("Invoice ID should be set!");
        // Invoices without an electronic payment ID have nothing to confirm, so no task is
        // registered or started.
        boolean isElectronicPaymentIdSet =  !StringUtils.isEmptyOrNull(invoice.getElectronicPaymentId());
        if(!isElectronicPaymentIdSet){
            return;
        }
        // The hook locks the runner itself because it runs on the polling thread; Java monitors
        // are reentrant, so remove() calling cancel() while holding the lock does not deadlock.
        task.setSelfRemovableHook(new PaymentConfirmationPollingTask.SelfRemovableHook(){
            @Override
            public void removeFromContainer(){
                synchronized(PaymentConfirmationTaskRunner.this){
                    tasks.remove(invoiceId);
                }
            }
        });
        // An entry already present for the invoice is replaced by this put; isTaskRunning reports
        // whether one exists.
        tasks.put(invoiceId, task);
        Thread thread = new Thread(task);
        thread.start();
    }

    /**
     * Requires a task registered for the invoice. The hook called by cancel() already removes the
     * entry, and the explicit remove repeats it.
     */
    public synchronized boolean remove(Invoice invoice){
        Long invoiceId = invoice.getId();
        PaymentConfirmationPollingTask task = tasks.get(invoiceId);
        boolean isCancelled = task.cancel();
        if(isCancelled){
            tasks.remove(invoiceId);
            return true;
        }
        return false;
    }

    public void addListener(PaymentConfirmationPollingListener listener){
        listeners.add(PaymentConfirmationPollingListener.class, listener);
    }

    public void removeListener(PaymentConfirmationPollingListener listener){
        listeners.remove(PaymentConfirmationPollingListener.class, listener);
    }

    /**
     * Called from polling threads, so listeners run on that thread rather than on the Swing event
     * thread.
     */
    protected void notifyListeners(Long orderId){
        for(PaymentConfirmationPollingListener listener : listeners.getListeners(PaymentConfirmationPollingListener.class)){
            listener.pendingStatusChanged(orderId);
        }
        BroadcastingSystem.getInstance().sendEvent(BroadcastEventType.PAYMENT_PENDING_STATUS_CHANGED, orderId);
    }
}
