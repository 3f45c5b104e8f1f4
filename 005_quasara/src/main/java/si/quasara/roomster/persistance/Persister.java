package si.quasara.roomster.persistance;

import java.util.Collection;
import java.util.List;

import si.quasara.roomster.model.booking.RoomBooking;

/**
 * Persists the data so it survives application restart.
 */
public interface Persister {

	List<RoomBooking> load();

	/**
	 * Pass every booking, because the disk implementation overwrites what was stored before.
	 */
	void save(Collection<RoomBooking> roomBookings);

}
