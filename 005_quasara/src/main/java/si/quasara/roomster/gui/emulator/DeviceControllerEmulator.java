/*
 * Emulates the room device controller without hardware. Relay states live in an in-memory set,
 * while inserted cards persist in emulator.properties in the working directory. cardInserted and
 * cardRemoved rewrite that file before passing the event on through the inherited fire methods.
 * Relay switches notify RelayStatusListeners, which then read isRelayEnabled.
 */
package si.quasara.roomster.gui.emulator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import si.quasara.roomster.model.common.CardNumber;
import si.quasara.roomster.model.common.RoomNumber;
import si.quasara.roomster.model.device.AbstractDeviceController;

public class DeviceControllerEmulator extends AbstractDeviceController {

	private Set<RoomNumber> enabledRelays = new HashSet<RoomNumber>();
	private List<RelayStatusListener> relayStatusListeners = new ArrayList<RelayStatusListener>();
	/**
	 * Maps a room number string to a card number string; an empty value marks a room whose card
	 * was removed.
	 */
	private Properties insertedCards = new Properties();

	public DeviceControllerEmulator() {
		try {
			FileInputStream in = new FileInputStream(getPropertiesFile());
			try {
				insertedCards.load(in);
			}
			finally {
				in.close();
			}
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void switchRelayOn(RoomNumber roomNumber) {
		enabledRelays.add(roomNumber);
		// Listeners learn only that some relay changed, and are told even when this relay was
		// already on.
		notifyRelayStatusListeners();
	}

	@Override
	public void switchRelayOff(RoomNumber roomNumber) {
		enabledRelays.remove(roomNumber);
		notifyRelayStatusListeners();
	}

	@Override
	public CardNumber getInsertedCard(RoomNumber roomNumber) {
		String card = (String) insertedCards.get(roomNumber.toString());
		// A missing key and the empty string written on removal both mean no card, so either
		// returns null.
		return card != null && !card.isEmpty() ? CardNumber.valueOf(card) : null;
	}

	private void notifyRelayStatusListeners() {
		for (RelayStatusListener listener : relayStatusListeners) {
			listener.relayStatusChanged();
		}
	}

	public boolean isRelayEnabled(RoomNumber roomNumber) {
		return enabledRelays.contains(roomNumber);
	}

	public void addListener(RelayStatusListener listener) {
		relayStatusListeners.add(listener);
	}

	public interface RelayStatusListener {
		void relayStatusChanged();
	}

	public void cardInserted(CardNumber cardNumber, RoomNumber roomNumber) {
		storeCardStatus(roomNumber, cardNumber);
		fireCardInserted(cardNumber, roomNumber);
	}

	private void storeCardStatus(RoomNumber roomNumber, CardNumber cardNumber) {
		// Every change rewrites the whole property set, and an IOException is rethrown unchecked.
		insertedCards.setProperty(roomNumber.toString(), cardNumber == null ? "" : cardNumber.toString());
		try {
			FileOutputStream out = new FileOutputStream(getPropertiesFile());
			try {
				insertedCards.store(out, "");
			}
			finally {
				out.close();
			}
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private File getPropertiesFile() throws IOException {
		File file = new File("emulator.properties");
		// On first use this makes an empty file, so loading does not fail for a missing file. When
		// the file exists it does nothing.
		file.createNewFile();
		return file;
	}

	public void cardRemoved(CardNumber cardNumber, RoomNumber roomNumber) {
		storeCardStatus(roomNumber, null);
		fireCardRemoved(cardNumber, roomNumber);
	}

}
