/*
 * Base for card events that hold a time, a card and a room. An event is stored as a long
 * millisecond time followed by two modified-UTF strings. Subclasses supply the description and may
 * report themselves as insert or remove events; here both flags are false.
 */
package si.quasara.roomster.model.event;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import si.quasara.roomster.model.common.CardNumber;
import si.quasara.roomster.model.common.RoomNumber;

/**
 * Something a card did in a room, and when. writeTo and initFrom keep the same field order:
 * time, card, room.
 */
public abstract class CardEvent {

	private Date timestamp;
	private CardNumber cardNumber;
	private RoomNumber roomNumber;

	/**
	 * Leaves every field null for initFrom to fill. writeTo fails on the null timestamp until
	 * then.
	 */
	protected CardEvent() {
	}

	protected CardEvent(Date timestamp, CardNumber cardNumber, RoomNumber roomNumber) {
		this.timestamp = timestamp;
		this.cardNumber = cardNumber;
		this.roomNumber = roomNumber;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public CardNumber getCardNumber() {
		return cardNumber;
	}

	public RoomNumber getRoomNumber() {
		return roomNumber;
	}

	public boolean isCardInsertedEvent() {
		return false;
	}

	public boolean isCardRemovedEvent() {
		return false;
	}

	public abstract String getDescription();

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeLong(timestamp.getTime());
		out.writeUTF(cardNumber.toString());
		out.writeUTF(roomNumber.toString());
	}

	public void initFrom(DataInputStream in) throws IOException {
		timestamp = new Date(in.readLong());
		cardNumber = new CardNumber(in.readUTF());
		// The room text goes through valueOf, so surrounding spaces are trimmed on read, while the
		// card text goes to the constructor unchanged.
		roomNumber = RoomNumber.valueOf(in.readUTF());
	}
}
