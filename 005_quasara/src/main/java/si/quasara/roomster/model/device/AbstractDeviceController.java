/*
 * Holds the listener list that device controllers share and broadcasts card events to it. Each
 * fire method logs the event, then calls every listener in registration order on the calling
 * thread, passing room before card, the reverse of its own parameter order.
 */
package si.quasara.roomster.model.device;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import si.quasara.roomster.model.common.CardNumber;
import si.quasara.roomster.model.common.RoomNumber;

public abstract class AbstractDeviceController implements DeviceController {

    private static final Logger LOG = Logger.getLogger(AbstractDeviceController.class);

    /**
     * add does not check for duplicates, so a listener added twice gets each event twice;
     * hasListener lets callers check first.
     */
    private List<DeviceControllerListener> listeners = new LinkedList<>();

    @Override
    public void addListener(DeviceControllerListener listener){
        listeners.add(listener);
    }

    public void fireCardInserted(CardNumber cardNumber, RoomNumber roomNumber){
        LOG.info("Card " + cardNumber + " inserted in room " + roomNumber);
        for (DeviceControllerListener listener : listeners) {
            listener.cardInserted(roomNumber, cardNumber);
        }
    }

    public void fireCardRemoved(CardNumber cardNumber, RoomNumber roomNumber){
        LOG.info("Card removed in room " + roomNumber);
        for (DeviceControllerListener listener : listeners) {
            listener.cardRemoved(roomNumber, cardNumber);
        }
    }

    public boolean hasListener(DeviceControllerListener listener){
        return listeners.contains(listener);
    }
}
