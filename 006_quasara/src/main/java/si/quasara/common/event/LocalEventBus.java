/*
 * In-memory event bus shared through one lazily created instance: consumers register for an event
 * type, and publish hands data to each of them synchronously on the caller's thread, in
 * registration order. All access is synchronized on that instance, so a slow consumer blocks other
 * publishers and registrations.
 */
package si.quasara.common.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalEventBus {
    private static LocalEventBus instance;

    private Map<LocalEventBus.EventType, List<LocalEventBus.Consumer>> consumers = new HashMap<LocalEventBus.EventType, List<LocalEventBus.Consumer>>();

    public static synchronized LocalEventBus getInstance() {
        if (instance == null) {
            instance = new LocalEventBus();
        }
        return instance;
    }

    /**
     * Nothing ties DATA to the consumers' type parameter, so publishers and consumers of one type
     * must agree on the payload class; an exception from a consumer stops delivery to the rest.
     */
    public synchronized <DATA> void publish(final LocalEventBus.EventType type, final DATA data) {
        final List<LocalEventBus.Consumer> consumerList = consumers.get(type);
        if (consumerList == null) {
            return; // no consumers registered for this type
        }

        for (final LocalEventBus.Consumer consumer : consumerList) {
            consumer.consume(data);
        }
    }

    /**
     * Registering the same consumer twice makes it receive each event twice.
     */
    public synchronized void registerConsumer(final LocalEventBus.Consumer consumer) {
        if (!consumers.containsKey(consumer.getType())) {
            consumers.put(consumer.getType(), new ArrayList<LocalEventBus.Consumer>());
        }
        consumers.get(consumer.getType()).add(consumer);
    }

    public interface Consumer<DATA> {
        LocalEventBus.EventType getType();

        void consume(DATA data);
    }


    public enum EventType {
        SALES_ORDER_CLOSED
    }
}
