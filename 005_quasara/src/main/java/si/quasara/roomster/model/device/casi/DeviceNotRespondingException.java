/*
 * Unchecked; the message is the room number's string, or "null" when the room is null.
 */
package si.quasara.roomster.model.device.casi;

import si.quasara.roomster.model.common.RoomNumber;

public class DeviceNotRespondingException extends RuntimeException {

    public DeviceNotRespondingException(RoomNumber roomNumber) {
        super(String.valueOf(roomNumber));
    }
}
