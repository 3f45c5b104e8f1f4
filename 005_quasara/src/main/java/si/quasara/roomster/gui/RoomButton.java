/*
 * Shows one room as a button labelled with its room number and coloured by RoomStatus: green when
 * occupied, blue when rented, red on tamper, light grey otherwise.
 */
package si.quasara.roomster.gui;

import java.awt.Color;

import javax.swing.JButton;

import si.quasara.roomster.model.common.RoomNumber;

public class RoomButton extends JButton {

	private static final int LIGHT_GRAY = 0xCCCCCC;
	private static final Color GREEN = new Color(0x66FF66);
	private static final Color BLUE = new Color(0x6699FF);
	private static final Color RED = new Color(0xFF3333);

	private RoomNumber roomNumber;

	public RoomButton(RoomNumber roomNumber) {
		super(roomNumber.toString());
		this.roomNumber = roomNumber;
		// A new button starts grey until its real status is set.
		setRoomStatus(RoomStatus.VACANT);
	}

	public void setRoomStatus(RoomStatus roomStatus) {
		setBackground(getColor(roomStatus));
	}

	public static Color getColor(RoomStatus roomStatus) {
		switch (roomStatus) {
			case OCCUPIED:
				return GREEN;
			case RENTED:
				return BLUE;
			case TAMPER:
				return RED;
			// VACANT, the only status not listed, falls to this grey default.
			default:
				return new Color(LIGHT_GRAY);
		}
	}

	public RoomNumber getRoomNumber() {
		return roomNumber;
	}
}
