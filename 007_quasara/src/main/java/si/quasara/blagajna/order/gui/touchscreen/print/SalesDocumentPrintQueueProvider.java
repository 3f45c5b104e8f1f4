/*
 * Gives each thread its own lazily created SalesDocumentPrintQueue through one shared provider
 * instance. Documents queued on one thread are printed only when processAll is called on that
 * thread's queue.
 */
package si.quasara.blagajna.order.gui.touchscreen.print;

public class SalesDocumentPrintQueueProvider implements PrintQueueProvider<SalesDocumentPrintQueue> {
    private static ThreadLocal<SalesDocumentPrintQueue> threadLocalPrintQueues = new ThreadLocal<>();
    private static SalesDocumentPrintQueueProvider instance;

    public static SalesDocumentPrintQueueProvider getInstance() {
        if (instance == null) {
            instance = new SalesDocumentPrintQueueProvider();
        }
        return instance;
    }

    @Override
    public SalesDocumentPrintQueue getPrintQueue() {
        // The first request on a thread creates its queue, and later requests on that thread
        // return the same queue.
        if (threadLocalPrintQueues.get() == null) {
            threadLocalPrintQueues.set(new SalesDocumentPrintQueue());
        }
        return threadLocalPrintQueues.get();
    }
}
