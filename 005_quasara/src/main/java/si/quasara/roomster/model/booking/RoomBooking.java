/*
 * Immutable record of which card may open which room over which date interval. isForCard and
 * allowsDate check the card and the time separately, so a full match needs both.
 */
package si.quasara.roomster.model.booking;

import java.util.Date;

import si.quasara.common.data.DateInterval;
import si.quasara.roomster.model.common.CardNumber;
import si.quasara.roomster.model.common.RoomNumber;

/**
 * A card that opens a room during a date interval.
 */
public class RoomBooking {

    private final CardNumber cardNumber;
    private final RoomNumber roomNumber;
    private final DateInterval dateInterval;

    public RoomBooking(CardNumber cardNumber, RoomNumber roomNumber, DateInterval dateInterval) {
        this.cardNumber = cardNumber;
        this.roomNumber = roomNumber;
        this.dateInterval = dateInterval;
    }

    public CardNumber getCardNumber() {
        return cardNumber;
    }

    public RoomNumber getRoomNumber() {
        return roomNumber;
    }

    public DateInterval getDateInterval() {
        return dateInterval;
    }

    /**
     * A booking made for "any card" is for every card.
     */
    public boolean isForCard(CardNumber card) {
        // A null card number matches no card, not even a null one. The any-card flag is checked
        // before equality, so such a booking accepts every card passed in.
        return cardNumber != null && (cardNumber.isAllowAnyCard() || cardNumber.equals(card));
    }

    public boolean allowsDate(Date timestamp) {
        return dateInterval.contains(timestamp);
    }
}
