/*
 * Keeps room bookings in memory, grouped by room, and answers whether a card may use a room at the
 * current time. associateCardWithRoom builds a RoomBooking, stores it in that room's list and then
 * tells every registered RoomStatusListener. Lookups go through getRoomBookings, which also
 * creates missing lists. One shared instance is reached through getInstance, and setInstance can
 * replace it, for example with a subclass.
 */
package si.quasara.roomster.model.booking;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import si.quasara.common.data.DateInterval;
import si.quasara.common.date.Clock;
import si.quasara.roomster.model.common.CardNumber;
import si.quasara.roomster.model.common.RoomNumber;
import si.quasara.roomster.model.common.RoomStatusListener;

public class BookingManager {

    /**
     * Created lazily by getInstance as a plain BookingManager unless setInstance stored one first.
     */
    private static BookingManager instance;
    /**
     * Lists are created on demand by getRoomBookings; subclasses read this map to save all
     * bookings.
     */
    protected Map<RoomNumber, List<RoomBooking>> bookings = new HashMap<>();
    private List<RoomStatusListener> listeners = new ArrayList<>();

    public void associateCardWithRoom(CardNumber cardNumber, RoomNumber roomNumber, DateInterval dateInterval) {
        RoomBooking booking = new RoomBooking(cardNumber, roomNumber, dateInterval);
        addRoomBooking(booking);
        // Listeners run after the booking is stored, so a listener that queries this manager
        // already sees it.
        notifyListeners(roomNumber);
    }

    protected void addRoomBooking(RoomBooking booking) {
        List<RoomBooking> roomBookings = getRoomBookings(booking.getRoomNumber());
        roomBookings.add(booking);
    }

    private void notifyListeners(RoomNumber roomNumber) {
        for (RoomStatusListener listener : listeners) {
            listener.roomStatusChanged(roomNumber);
        }
    }

    /**
     * getRoomBooking returns either a booking for this card that covers the current time or a
     * NullRoomBooking whose allowsDate is false, so this is true only when such a booking exists.
     */
    public boolean isCardCurrentlyAssociatedWithRoom(CardNumber cardNumber, RoomNumber roomNumber) {
        RoomBooking roomBooking = getRoomBooking(roomNumber, cardNumber);
        return roomBooking.allowsDate(Clock.now());
    }

    private RoomBooking getRoomBooking(RoomNumber roomNumber, CardNumber cardNumber) {
        List<RoomBooking> roomBookings = getRoomBookings(roomNumber);
        // The first booking for the card that allows the current date wins, so an expired booking
        // does not hide a later one for the same card.
        for (RoomBooking roomBooking : roomBookings) {
            if (roomBooking.isForCard(cardNumber) && roomBooking.allowsDate(Clock.now())) {
                return roomBooking;
            }
        }
        return new NullRoomBooking(roomNumber);
    }

    /**
     * Stores the new empty list in the map, so the returned list is the live one: adding to it
     * changes this manager, and even read-only callers such as isRoomRented leave an empty entry
     * behind.
     */
    public List<RoomBooking> getRoomBookings(RoomNumber roomNumber) {
        List<RoomBooking> roomBookings = bookings.get(roomNumber);
        if (roomBookings == null) {
            roomBookings = new ArrayList<RoomBooking>();
            bookings.put(roomNumber, roomBookings);
        }
        return roomBookings;
    }

    /**
     * Any stored booking counts, whatever its date range; after removeAssociations this is false.
     */
    public boolean isRoomRented(RoomNumber roomNumber){
        return !getRoomBookings(roomNumber).isEmpty();
    }

    public void addListener(RoomStatusListener listener){
        listeners.add(listener);
    }

    public static void setInstance(BookingManager bookingManager) {
        instance = bookingManager;
    }

    public static BookingManager getInstance() {
        if (instance == null){
            instance = new BookingManager();
        }
        return instance;
    }

    public void removeAssociations(RoomNumber roomNumber) {
        // Empties the list but keeps the room key, and does not notify listeners.
        getRoomBookings(roomNumber).clear();
    }

    public static class NullRoomBooking extends RoomBooking{
        public NullRoomBooking(RoomNumber roomNumber) {
            super(null, roomNumber, null);
        }

        @Override
        public boolean allowsDate(Date timestamp) {
            return false;
        }
    }
}
