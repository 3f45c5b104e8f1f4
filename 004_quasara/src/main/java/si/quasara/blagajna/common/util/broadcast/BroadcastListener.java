package si.quasara.blagajna.common.util.broadcast;

import si.quasara.blagajna.common.data.BroadcastEvent;

/**
 * Objects that need to be notified of broadcasting events can implement this interface.
 * Register listeners to BroadcastingSystem with {@link BroadcastingSystem#addListener(BroadcastListener)}
 * method.
 */
public interface BroadcastListener {

    /**
     * This method will be called whenever an event occurs.
     * <p>It will be called in the Swing event dispatching thread.
     * @param event the broadcasting event
     */
    public void eventReceived(BroadcastEvent event);
}
