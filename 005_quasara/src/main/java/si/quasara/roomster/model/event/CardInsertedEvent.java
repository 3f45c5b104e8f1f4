/*
 * Card event that reports itself as an insertion through isCardInsertedEvent and returns a fixed
 * description text.
 */
package si.quasara.roomster.model.event;

import java.util.Date;

import si.quasara.roomster.model.common.CardNumber;
import si.quasara.roomster.model.common.RoomNumber;

public class CardInsertedEvent extends CardEvent {

	/**
	 * A public no-argument constructor lets DiskEventPersister create the event by reflection
	 * before initFrom fills in its fields.
	 */
	public CardInsertedEvent() {
	}
	
	public CardInsertedEvent(Date timestamp, CardNumber cardNumber, RoomNumber roomNumber) {
		super(timestamp, cardNumber, roomNumber);
	}
	
	@Override
	public boolean isCardInsertedEvent() {
		return true;
	}

	@Override
	public String getDescription() {
		return "Kartica vstavljena";
	}
}
