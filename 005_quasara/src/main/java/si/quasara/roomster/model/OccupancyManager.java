/*
 * Tracks which rooms have a card inserted and which are occupied, logs each card event to a
 * per-room store, and notifies RoomStatusListeners after each change. Only a correct card marks a
 * room occupied. A wrong card is recorded as inserted but not occupied, which RoomStatus shows as
 * TAMPER. Listeners run after the state changes, so their queries see the new values.
 */
package si.quasara.roomster.model;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import si.quasara.common.date.Clock;
import si.quasara.roomster.model.common.CardNumber;
import si.quasara.roomster.model.common.RoomNumber;
import si.quasara.roomster.model.common.RoomStatusListener;
import si.quasara.roomster.model.event.CardEvent;
import si.quasara.roomster.model.event.CardInsertedEvent;
import si.quasara.roomster.model.event.CardRemovedEvent;
import si.quasara.roomster.model.event.IncorrectCardInsertedEvent;
import si.quasara.roomster.persistance.EventPersister;
import si.quasara.roomster.persistance.EventPersisterFactory;

public class OccupancyManager {

	/**
	 * Created lazily by the first getInstance call and shared by every caller.
	 */
	private static OccupancyManager instance;

	private Set<RoomNumber> occupiedRooms = new HashSet<RoomNumber>();
	private Map<RoomNumber, CardNumber> insertedCards = new HashMap<RoomNumber, CardNumber>();
	private Map<RoomNumber, EventPersister> roomToEventPersisterMap = new HashMap<RoomNumber, EventPersister>();
	private List<RoomStatusListener> listeners = new ArrayList<RoomStatusListener>();

	public static OccupancyManager getInstance() {
		if (instance == null) {
			instance = new OccupancyManager();
		}
		return instance;
	}

	public void cardInserted(CardNumber cardNumber, RoomNumber roomNumber, boolean cardIsCorrect) {
		// The card is recorded even when incorrect, replacing any card already noted for the room.
		insertedCards.put(roomNumber, cardNumber);
		if (cardIsCorrect) {
			occupiedRooms.add(roomNumber);
			addEvent(new CardInsertedEvent(Clock.now(), cardNumber, roomNumber));
		}
		else {
			addEvent(new IncorrectCardInsertedEvent(Clock.now(), cardNumber, roomNumber));
		}
		notifyListeners(roomNumber);
	}

	private void addEvent(CardEvent event) {
		EventPersister eventPersister = getEventPersisterFor(event.getRoomNumber());
		eventPersister.addEvent(event);
	}

	/**
	 * Creates one EventPersister per room on first use and caches it, so later events and reads
	 * for that room share it.
	 */
	private EventPersister getEventPersisterFor(RoomNumber roomNumber) {
		EventPersister eventPersister = roomToEventPersisterMap.get(roomNumber);
		if (eventPersister == null) {
			eventPersister = EventPersisterFactory.getInstance().createEventPersister(getFileForRoom(roomNumber));
			roomToEventPersisterMap.put(roomNumber, eventPersister);
		}
		return eventPersister;
	}

	private File getFileForRoom(RoomNumber roomNumber) {
		// Room number 101 gives Room101.dat, relative to the working directory.
		return new File("Room" + roomNumber + ".dat");
	}

	private void notifyListeners(RoomNumber roomNumber) {
		for (RoomStatusListener listener : listeners) {
			listener.roomStatusChanged(roomNumber);
		}
	}

	/**
	 * Clears both the card and the occupied flag, and still logs a removal event when no card was
	 * recorded.
	 */
	public void cardRemoved(CardNumber cardNumber, RoomNumber roomNumber) {
		insertedCards.remove(roomNumber);
		occupiedRooms.remove(roomNumber);
		addEvent(new CardRemovedEvent(Clock.now(), cardNumber, roomNumber));
		notifyListeners(roomNumber);
	}

	public boolean isRoomOccupied(RoomNumber roomNumber) {
		return occupiedRooms.contains(roomNumber);
	}

	public List<CardEvent> getEventsForRoom(RoomNumber roomNumber) {
		// Reading a room that has no events yet still creates its persister.
		EventPersister eventPersister = getEventPersisterFor(roomNumber);
		return eventPersister.getEvents();
	}

	public void addListener(RoomStatusListener listener) {
		listeners.add(listener);
	}

	public void removeListener(RoomStatusListener listener) {
		listeners.remove(listener);
	}

	public boolean isCardInserted(RoomNumber roomNumber) {
		return insertedCards.containsKey(roomNumber);
	}

}
