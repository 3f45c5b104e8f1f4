/*
 * Card event that reports itself as a removal through isCardRemovedEvent and returns a fixed
 * description text.
 */
package si.quasara.roomster.model.event;

import java.util.Date;

import si.quasara.roomster.model.common.CardNumber;
import si.quasara.roomster.model.common.RoomNumber;

public class CardRemovedEvent extends CardEvent {

	/**
	 * A public no-argument constructor lets DiskEventPersister create the event by reflection
	 * before initFrom fills in its fields.
	 */
	public CardRemovedEvent() {
	}
	
	public CardRemovedEvent(Date timestamp, CardNumber cardNumber, RoomNumber roomNumber) {
		super(timestamp, cardNumber, roomNumber);
	}

	@Override
	public boolean isCardRemovedEvent() {
		return true;
	}

	@Override
	public String getDescription() {
		return "Kartica odstranjena";
	}
}
