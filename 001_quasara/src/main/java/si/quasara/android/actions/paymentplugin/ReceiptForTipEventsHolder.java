/*
 * Pairs receipt-for-tip events with one-shot listeners by transaction id, whichever arrives first.
 * An unmatched event waits in the pending set until a listener for its id registers. An unmatched
 * listener waits in the list until such an event arrives. Each match is consumed once, and both
 * sides are then dropped.
 */
package si.quasara.android.actions.paymentplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReceiptForTipEventsHolder {

    private static ReceiptForTipEventsHolder instance;

    private Set<ReceiptForTipEvent> pendingEvents = Collections.synchronizedSet(new HashSet<>());
    private List<Listener> listeners = Collections.synchronizedList(new ArrayList<>());


    public static synchronized ReceiptForTipEventsHolder getInstance() {
        if (instance == null) {
            instance = new ReceiptForTipEventsHolder();
        }
        return instance;
    }

    public void addListener(Listener listener) {
        // Locks on the holder, as addEvent does, so checking pending events and queueing the
        // listener cannot interleave with a new event.
        synchronized (this) {
            for (ReceiptForTipEvent pendingEvent : pendingEvents) {
                if (listener.isSubscribedTo(pendingEvent)) {
                    listener.consume(pendingEvent);
                    pendingEvents.remove(pendingEvent);
                    // Returning right after the removal stops iteration over the changed set; the
                    // satisfied listener is not queued.
                    return;
                }
            }

            listeners.add(listener);
        }
    }

    public void addEvent(ReceiptForTipEvent event) {
        synchronized (this) {
            if (!notifyListeners(event)) {
                pendingEvents.add(event);
            }
        }
    }


    private boolean notifyListeners(ReceiptForTipEvent event) {
        for (Listener listener : listeners) {
            if (listener.isSubscribedTo(event)) {
                listener.consume(event);
                listeners.remove(listener);
                return true;
            }
        }
        return false;
    }


    public static abstract class Listener {
        private String subscribedToTransactionId;

        public Listener(String subscribedToTransactionId) {
            this.subscribedToTransactionId = subscribedToTransactionId;
        }

        boolean isSubscribedTo(ReceiptForTipEvent event) {
            return subscribedToTransactionId.equals(event.getTransactionId());
        }

        abstract void consume(ReceiptForTipEvent event);

    }

}
