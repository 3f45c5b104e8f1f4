package si.quasara.blagajna.temp;

import java.util.EventObject;

/** This is the one raised when data changes
 * The actual event object, which has in it a var called "value" that is
 * referred to later in the listener.
 */
class DataUpdateEvent extends EventObject {

    /**
     * Holds the count at the time the event was created, so a listener sees that value even after
     * count moves on.
     */
    int value;

    public DataUpdateEvent(Object eventSource, int value) {
        super(eventSource);
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
