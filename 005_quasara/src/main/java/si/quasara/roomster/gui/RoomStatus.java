/*
 * Derives a room's display status, checking the card reader before bookings. An inserted card
 * gives OCCUPIED when OccupancyManager counts the room occupied and TAMPER otherwise. With no
 * card, a rented room is RENTED and any other room is VACANT.
 */
package si.quasara.roomster.gui;

import si.quasara.roomster.model.OccupancyManager;
import si.quasara.roomster.model.booking.BookingManager;
import si.quasara.roomster.model.common.RoomNumber;

public enum RoomStatus {

	VACANT,
	RENTED,
	OCCUPIED,
	TAMPER;

	public static RoomStatus getStatusOf(RoomNumber roomNumber) {
		if (OccupancyManager.getInstance().isCardInserted(roomNumber)) {
			if (OccupancyManager.getInstance().isRoomOccupied(roomNumber)) {
				return RoomStatus.OCCUPIED;
			}
			else {
				return RoomStatus.TAMPER;
			}
		}
		else {
			if (BookingManager.getInstance().isRoomRented(roomNumber)) {
				return RoomStatus.RENTED;
			}
			else {
				return RoomStatus.VACANT;
			}
		}
	}
}
