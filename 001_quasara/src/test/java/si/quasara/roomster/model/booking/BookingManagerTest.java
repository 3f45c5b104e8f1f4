/*
 * Checks BookingManager in memory and through PersistentBookingManager backed by a DiskPersister
 * file. The second test writes through one manager and reads through a second manager on the same
 * file, so only persisted state can reach the second one.
 */
package si.quasara.roomster.model.booking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Date;

import org.junit.Test;

import si.quasara.common.data.DateInterval;
import si.quasara.common.util.DateUtils;
import si.quasara.roomster.model.common.CardNumber;
import si.quasara.roomster.model.common.RoomNumber;
import si.quasara.roomster.persistance.DiskPersister;

/**
 * The room's card reader asks the bookings whether an inserted card opens the room now.
 */
public class BookingManagerTest {

    @Test
    public void aCardOpensTheRoomInItsSecondStayAfterTheFirstHasEnded() {
        BookingManager bookings = new BookingManager();
        CardNumber card = CardNumber.valueOf("4711");
        RoomNumber room = new RoomNumber("101");
        Date today = DateUtils.today();
        // The first stay ended 7 days ago, and the second runs from yesterday to 2 days ahead. The
        // assertion holds only if the expired first interval does not hide the second.
        bookings.associateCardWithRoom(card, room, new DateInterval(DateUtils.addDays(today, -10), DateUtils.addDays(today, -7)));
        bookings.associateCardWithRoom(card, room, new DateInterval(DateUtils.addDays(today, -1), DateUtils.addDays(today, 2)));
        assertTrue(bookings.isCardCurrentlyAssociatedWithRoom(card, room));
    }

    /** The room dialog's "remove cards" is kept in bookings.dat, so the card opens nothing after a restart. */
    @Test
    public void removedCardsStayRemovedAfterARestart() throws Exception {
        File file = File.createTempFile("bookings", ".dat");
        // The file is deleted at once so the first manager starts with nothing on disk.
        // deleteOnExit still removes whatever file the persister writes there.
        file.delete();
        file.deleteOnExit();
        CardNumber card = CardNumber.valueOf("4711");
        RoomNumber room = new RoomNumber("101");
        BookingManager bookings = new PersistentBookingManager(new DiskPersister(file));
        bookings.associateCardWithRoom(card, room, DateInterval.from(DateUtils.today()));
        bookings.removeAssociations(room);

        BookingManager restarted = new PersistentBookingManager(new DiskPersister(file));
        assertFalse(restarted.isRoomRented(room));
        assertFalse(restarted.isCardCurrentlyAssociatedWithRoom(card, room));
    }
}
