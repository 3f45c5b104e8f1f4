/*
 * Callback that BookingManager invokes with a room number right after it adds a booking for that
 * room.
 */
package si.quasara.roomster.model.common;

public interface RoomStatusListener {

    void roomStatusChanged(RoomNumber roomNumber);
}
