/*
 * Receives card insertion and removal events for a room, with the card number reported by the
 * device.
 */
package si.quasara.roomster.model.device;

import si.quasara.roomster.model.common.CardNumber;
import si.quasara.roomster.model.common.RoomNumber;

public interface DeviceControllerListener {

    void cardInserted(RoomNumber roomNumber, CardNumber cardNumber);
    void cardRemoved(RoomNumber roomNumber, CardNumber cardNumber);
}
