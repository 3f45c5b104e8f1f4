/*
 * An immutable Guest that holds the values given at construction; the getters return the stored
 * fields, and the Date objects are returned as given.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin;

import java.util.Date;

public class GuestImpl implements Guest {

	private final String fullName;
	private final String firstName;
	private final String lastName;
	private final String roomNumber;
	private final String reservationNumber;
	private final String companyName;
	private final Date arrivalDate;
	private final Date departureDate;
	private final boolean acceptCharges;

	/**
	 * Without an acceptCharges argument the guest accepts charges, so room transfer is allowed for
	 * it.
	 */
	public GuestImpl(String fullName, String firstName, String lastName, String roomNumber, String reservationNumber,
			String companyName, Date arrivalDate, Date departureDate) {
		this(fullName, firstName, lastName, roomNumber, reservationNumber, companyName, arrivalDate, departureDate, true);
	}
	
	/**
	 * Every field is stored as passed, null included; ClockPlugin passes an empty company name and
	 * takes acceptCharges from the booking.
	 */
	public GuestImpl(String fullName, String firstName, String lastName, String roomNumber, String reservationNumber,
			String companyName, Date arrivalDate, Date departureDate, boolean acceptCharges) {
		this.fullName = fullName;
		this.firstName = firstName;
		this.lastName = lastName;
		this.roomNumber = roomNumber;
		this.reservationNumber = reservationNumber;
		this.companyName = companyName;
		this.arrivalDate = arrivalDate;
		this.departureDate = departureDate;
		this.acceptCharges = acceptCharges;
	}

	@Override
	public String getFullName() {
		return this.fullName;
	}

	@Override
	public String getFirstName() {
		return this.firstName;
	}

	@Override
	public String getLastName() {
		return this.lastName;
	}

	@Override
	public String getReservationNumber() {
		return this.reservationNumber;
	}

	@Override
	public String getRoomNumber() {
		return this.roomNumber;
	}

	@Override
	public String getCompanyName() {
		return this.companyName;
	}

	@Override
	public Date getArrivalDate() {
		return arrivalDate;
	}

	@Override
	public Date getDepartureDate() {
		return departureDate;
	}

	@Override
	public boolean acceptCharges() {
		return acceptCharges;
	}
}
