/*
 * Insertion event for a card that was not accepted: it still answers true to isCardInsertedEvent,
 * but its description differs from a plain insertion.
 */
package si.quasara.roomster.model.event;

import java.util.Date;

import si.quasara.roomster.model.common.CardNumber;
import si.quasara.roomster.model.common.RoomNumber;

public class IncorrectCardInsertedEvent extends CardInsertedEvent {

	/**
	 * DiskEventPersister stores this subclass's own class name, so the reflective read restores it
	 * as this type and not as CardInsertedEvent.
	 */
	public IncorrectCardInsertedEvent() {
	}
	
	public IncorrectCardInsertedEvent(Date timestamp, CardNumber cardNumber, RoomNumber roomNumber) {
		super(timestamp, cardNumber, roomNumber);
	}

	@Override
	public boolean isCardInsertedEvent() {
		return true;
	}

	@Override
	public String getDescription() {
		return "Nepravilna kartica vstavljena";
	}
}
