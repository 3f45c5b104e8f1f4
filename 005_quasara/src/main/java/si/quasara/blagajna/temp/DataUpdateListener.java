package si.quasara.blagajna.temp;

import java.util.EventListener;

/**
 * The listener interface for the DataUpdateEvent.
 */
interface DataUpdateListener extends EventListener {

    /**
     * Called on the thread that fires the event. With Data, that is its counting thread.
     */
    public void dataUpdateOccured(DataUpdateEvent event);
}
