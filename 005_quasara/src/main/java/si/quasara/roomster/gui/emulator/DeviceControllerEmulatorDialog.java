/*
 * Non-modal dialog that gives each room from RoomManager one row on a five-column grid: room
 * label, card field, insert button, remove button and relay label. Insert passes the trimmed field
 * text to the emulator as a card. Remove passes the card the emulator holds for that room, not the
 * field text. Each row registers its own listener on the emulator, and that listener rewrites the
 * row's relay label whenever a relay change is reported.
 */
package si.quasara.roomster.gui.emulator;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

import si.quasara.roomster.model.RoomManager;
import si.quasara.roomster.model.common.CardNumber;
import si.quasara.roomster.model.common.RoomNumber;

/**
 * Stands in for the card readers in emulation mode: one row a room, where a card is inserted or
 * removed, and the room's relay is shown.
 */
public class DeviceControllerEmulatorDialog extends JDialog {

	public DeviceControllerEmulatorDialog(JFrame owner, final DeviceControllerEmulator emulator) {
		super(owner, "Emulator", false);
		// Zero rows with five columns lets the grid grow by one row per room, because each loop
		// pass adds exactly five components.
		setLayout(new GridLayout(0, 5, 5, 5));
		for (final RoomNumber roomNumber : RoomManager.getInstance().getRooms()) {
			final JTextField cardField = new JTextField(12);
			CardNumber insertedCard = emulator.getInsertedCard(roomNumber);
			cardField.setText(insertedCard == null ? "" : insertedCard.toString());
			final JLabel relayLabel = new JLabel();
			JButton insertButton = new JButton("Vstavi");
			insertButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					emulator.cardInserted(CardNumber.valueOf(cardField.getText().trim()), roomNumber);
				}
			});
			JButton removeButton = new JButton("Odstrani");
			removeButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					emulator.cardRemoved(emulator.getInsertedCard(roomNumber), roomNumber);
				}
			});
			emulator.addListener(new DeviceControllerEmulator.RelayStatusListener() {
				@Override
				public void relayStatusChanged() {
					relayLabel.setText(emulator.isRelayEnabled(roomNumber) ? "rele ON" : "rele OFF");
				}
			});
			// Sets the label now, so it has text before any relay change is reported.
			relayLabel.setText(emulator.isRelayEnabled(roomNumber) ? "rele ON" : "rele OFF");
			add(new JLabel(roomNumber.toString()));
			add(cardField);
			add(insertButton);
			add(removeButton);
			add(relayLabel);
		}
	}
}
