/*
 * Unchecked; the message is the room's string form, "null" for null.
 */
package si.quasara.roomster.model.device.casi;

import si.quasara.roomster.model.common.RoomNumber;

public class NoDeviceException extends RuntimeException {

    public NoDeviceException(RoomNumber roomNumber) {
        super(String.valueOf(roomNumber));
    }
}
