/*
 * Read-only booking data that Jackson fills straight into its fields under snake_case names, with
 * getters only for callers; unknown JSON properties are skipped.
 */
package si.quasara.clock.service.dto;

import java.util.Date;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A booking found in the hotel, with its main guest and room.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
		getterVisibility = JsonAutoDetect.Visibility.NONE,
		setterVisibility = JsonAutoDetect.Visibility.NONE,
		isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class Booking {

	/**
	 * Boxed, so an id absent from the JSON stays null.
	 */
	@JsonProperty("id")
	private Long id;

	/**
	 * guest_full_name is its own field and is not built from the first and last names.
	 */
	@JsonProperty("guest_full_name")
	private String guestFullName;

	@JsonProperty("guest_first_name")
	private String guestFirstName;

	@JsonProperty("guest_last_name")
	private String guestLastName;

	@JsonProperty("room_number")
	private String roomNumber;

	@JsonProperty("arrival")
	private Date arrival;

	@JsonProperty("departure")
	private Date departure;

	/**
	 * False when the booking takes no charges to the room.
	 */
	@JsonProperty("accept_charges")
	private boolean acceptCharges;

	public Long getId() {
		return id;
	}

	public String getGuestFullName() {
		return guestFullName;
	}

	public String getGuestFirstName() {
		return guestFirstName;
	}

	public String getGuestLastName() {
		return guestLastName;
	}

	public String getRoomNumber() {
		return roomNumber;
	}

	public Date getArrival() {
		return arrival;
	}

	public Date getDeparture() {
		return departure;
	}

	/**
	 * A missing accept_charges leaves this primitive false.
	 */
	public boolean isAcceptCharges() {
		return acceptCharges;
	}
}
