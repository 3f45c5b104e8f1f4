/*
 * Adds saving to BookingManager by wrapping its two changing operations: each runs the inherited
 * logic first and then hands the whole booking set, flattened from every room's list, to the
 * Persister. Loading happens once, inside the constructor.
 */
package si.quasara.roomster.model.booking;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import si.quasara.common.data.DateInterval;
import si.quasara.roomster.model.common.CardNumber;
import si.quasara.roomster.model.common.RoomNumber;
import si.quasara.roomster.persistance.Persister;

/**
 * Reloads bookings from the persister when constructed and saves every booking after each new
 * association and each removal.
 */
public class PersistentBookingManager extends BookingManager{

    private Persister persister;

    public PersistentBookingManager(Persister persister) {
        // The superclass field initializers have already run, so the bookings map exists when
        // loadData adds to it.
        this.persister = persister;
        loadData(persister);
    }

    private void loadData(Persister persister) {
        for (RoomBooking roomBooking : persister.load()) {
            // Skips bookings whose card reads "no-rfid", the value CardNumber.valueOf gives for
            // null or empty input; bookings with a null card are kept.
            if (roomBooking.getCardNumber() == null || !"no-rfid".equals(roomBooking.getCardNumber().toString())) {
                addRoomBooking(roomBooking);
            }
        }
    }

    @Override
    public void associateCardWithRoom(CardNumber cardNumber, RoomNumber roomNumber, DateInterval dateInterval) {
        // Listeners are notified before saving, so if save throws, the in-memory booking and the
        // notification have already happened.
        super.associateCardWithRoom(cardNumber, roomNumber, dateInterval);
        storeData();
    }

    @Override
    public void removeAssociations(RoomNumber roomNumber) {
        super.removeAssociations(roomNumber);
        storeData();
    }

    private void storeData() {
        persister.save(getAggregateList(bookings.values()));
    }

    /**
     * Order follows the HashMap's iteration over rooms, not the order bookings were made; empty
     * lists add nothing.
     */
    private Collection<RoomBooking> getAggregateList(Collection<List<RoomBooking>> roomBookingsList) {
        List<RoomBooking> list = new ArrayList<>();
        for (List<RoomBooking> roomBookings : roomBookingsList) {
            list.addAll(roomBookings);
        }
        return list;
    }
}
