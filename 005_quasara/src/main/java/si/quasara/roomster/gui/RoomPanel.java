/*
 * Lays out one RoomButton per room in a grid with one row per level, keeps each button's colour in
 * step with room status, and opens a room dialog on click. Buttons are built from RoomManager's
 * levels and stored by room number, and one listener registered with both OccupancyManager and
 * BookingManager looks them up to recolour them.
 */
package si.quasara.roomster.gui;

import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import si.quasara.roomster.model.OccupancyManager;
import si.quasara.roomster.model.RoomManager;
import si.quasara.roomster.model.booking.BookingManager;
import si.quasara.roomster.model.common.Level;
import si.quasara.roomster.model.common.RoomNumber;
import si.quasara.roomster.model.common.RoomStatusListener;

public class RoomPanel extends JPanel {

	private Map<RoomNumber, RoomButton> roomNumberToButtonMap = new HashMap<RoomNumber, RoomButton>();

	/**
	 * The buttons must exist before the listener is registered, because it looks them up in the
	 * map. The loop then replaces each button's initial VACANT colour with the current status.
	 */
	public RoomPanel() {
		createRoomButtons();
		MyRoomStatusListener roomStatusListener = new MyRoomStatusListener();
		OccupancyManager.getInstance().addListener(roomStatusListener);
		BookingManager.getInstance().addListener(roomStatusListener);
		for (RoomButton roomButton : getAllRoomButtons()) {
			roomButton.setRoomStatus(RoomStatus.getStatusOf(roomButton.getRoomNumber()));
		}
	}

	private void createRoomButtons() {
		List<Level> levels = RoomManager.getInstance().getLevels();
		int maxRoomCountPerLevel = getMaxRoomCount(levels);
		// For levels of 3 and 5 rooms the grid is 2 by 5. With no levels both sizes are zero, and
		// GridLayout rejects that with IllegalArgumentException.
		setLayout(new GridLayout(levels.size(), maxRoomCountPerLevel));
		for (Level level : levels) {
			for (RoomNumber roomNumber : level.getRooms()) {
				addRoom(roomNumber);
			}
			// Padding with empty labels makes the next level start on a new row, so the 3-room
			// level gets 2 blanks.
			for (int i = 0; i < maxRoomCountPerLevel - level.getRooms().size(); i++) {
				addBlank();
			}
		}
	}

	private int getMaxRoomCount(List<Level> levels) {
		int maxRoomCount = 0;
		for (Level level : levels) {
			maxRoomCount = Math.max(maxRoomCount, level.getRooms().size());
		}
		return maxRoomCount;
	}

	private void addRoom(RoomNumber roomNumber) {
		RoomButton button = new RoomButton(roomNumber);
		roomNumberToButtonMap.put(roomNumber, button);
		add(button);
		button.addActionListener(new RoomButtonActionListener());
	}

	private void addBlank() {
		add(new JLabel());
	}

	public Collection<RoomButton> getAllRoomButtons() {
		return roomNumberToButtonMap.values();
	}

	private static class RoomButtonActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			RoomButton roomButton = (RoomButton) e.getSource();
			// The cast requires the panel to sit inside a JFrame. The dialog is packed to its
			// preferred size and centred on the screen.
			RoomDialog dialog = new RoomDialog((JFrame) roomButton.getTopLevelAncestor(), roomButton.getRoomNumber());
			dialog.pack();
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);
		}
	}

	private class MyRoomStatusListener implements RoomStatusListener {
		@Override
		public void roomStatusChanged(final RoomNumber roomNumber) {
			// Notifications may arrive off the Swing event thread, so the button update is queued
			// onto it.
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					RoomButton button = getRoomButton(roomNumber);
					button.setRoomStatus(RoomStatus.getStatusOf(roomNumber));
				}
			});
		}

	}

	private RoomButton getRoomButton(RoomNumber roomNumber) {
		return roomNumberToButtonMap.get(roomNumber);
	}
}
