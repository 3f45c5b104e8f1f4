/*
 * Saves and loads the full set of room bookings as one binary file and replaces the previous file
 * on each save. The layout is a version int, a booking count, then for each booking the room and
 * card numbers as UTF strings and the from and to dates as epoch milliseconds. A missing file
 * loads as an empty list. A version mismatch or an I/O error ends in a RuntimeException.
 */
package si.quasara.roomster.persistance;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import si.quasara.common.data.DateInterval;
import si.quasara.roomster.model.booking.RoomBooking;
import si.quasara.roomster.model.common.CardNumber;
import si.quasara.roomster.model.common.RoomNumber;

public class DiskPersister implements Persister {

	/**
	 * Format number written first by save and checked first by load; a file with any other number
	 * is rejected.
	 */
	private static final int VERSION = 1;

	private File file;

	public DiskPersister(String filename) {
		this(new File(filename));
	}
	
	public DiskPersister(File file) {
		this.file = file;
	}
	
	@Override
	public List<RoomBooking> load() {
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				return load(in);
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			return Collections.emptyList();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void save(Collection<RoomBooking> roomBookings) {
		try {
			// The output stream opens without append, so each save rewrites the whole file.
			DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
			try {
				save(roomBookings, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private List<RoomBooking> load(DataInputStream in) throws IOException {
		int version = in.readInt();
		if (version != VERSION) {
			throw new RuntimeException("Incorrect version. File is " + version
					+ ", but I can only parse " + VERSION);
		}
		
		int bookingCount = in.readInt();
		// The stored count sets the list's initial capacity and the number of records read, so it
		// must match the records that follow.
		List<RoomBooking> list = new ArrayList<RoomBooking>(bookingCount);
		for (int i = 0; i < bookingCount; i++) {
			list.add(readBooking(in));
		}
		return list;
	}
	
	private void save(Collection<RoomBooking> roomBookings, DataOutputStream out)
			throws IOException {
		out.writeInt(VERSION);
		out.writeInt(roomBookings.size());
		for (RoomBooking booking : roomBookings) {
			write(out, booking);
		}		
	}
	
	private RoomBooking readBooking(DataInputStream in) throws IOException {
		RoomNumber roomNumber = RoomNumber.valueOf(in.readUTF());
		CardNumber cardNumber = CardNumber.valueOf(in.readUTF());
		Date fromDate = getDate(in.readLong());
		Date toDate = getDate(in.readLong());
		return new RoomBooking(cardNumber, roomNumber, DateInterval.from(fromDate).to(toDate));
	}

	private void write(DataOutputStream out, RoomBooking booking) throws IOException {
		// The order of the writes here must match the order of the reads in readBooking: room,
		// card, from, to.
		out.writeUTF(booking.getRoomNumber().toString());
		out.writeUTF(booking.getCardNumber().toString());
		out.writeLong(getLong(booking.getDateInterval().getFromDate()));
		out.writeLong(getLong(booking.getDateInterval().getToDate()));
	}

	private long getLong(Date date) {
		// A missing date is stored as -1, so an open-ended interval with a null toDate writes -1
		// for its end.
		return date == null ? -1 : date.getTime();
	}
	
	private Date getDate(long loong) {
		// This reverses getLong: -1 becomes null again, and any other value becomes a Date at that
		// millisecond.
		return loong == -1 ? null : new Date(loong);
	}
}
