/*
 * Room-level control of a device: switch its relay, read the inserted card, and register for card
 * events. DeviceNotRespondingException is unchecked, so callers are not forced to handle the
 * declared throws.
 */
package si.quasara.roomster.model.device;

import si.quasara.roomster.model.common.CardNumber;
import si.quasara.roomster.model.common.RoomNumber;
import si.quasara.roomster.model.device.casi.DeviceNotRespondingException;

public interface DeviceController {

    void switchRelayOn(RoomNumber roomNumber) throws DeviceNotRespondingException;

    void switchRelayOff(RoomNumber roomNumber) throws DeviceNotRespondingException;

    /**
     * @return null if no card is inserted
     */
    CardNumber getInsertedCard(RoomNumber roomNumber) throws DeviceNotRespondingException;
    
    void addListener(DeviceControllerListener listener);

}
