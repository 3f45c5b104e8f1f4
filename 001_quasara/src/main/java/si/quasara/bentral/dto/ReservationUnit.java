package si.quasara.bentral.dto;

import java.util.Date;

/**
 * A reservation as the pickers show it: the unit, or the units joined by commas, the reservation
 * is for, and its guest and stay.
 */
public class ReservationUnit {

    private final String reservationId;
    private final String unit;
    private final String guestName;
    private final Date arrivalDate;
    private final Date departureDate;

    public ReservationUnit(String reservationId, String unit, String guestName, Date arrivalDate, Date departureDate) {
        this.reservationId = reservationId;
        this.unit = unit;
        this.guestName = guestName;
        this.arrivalDate = arrivalDate;
        this.departureDate = departureDate;
    }

    public String getReservationId() {
        return reservationId;
    }

    public String getUnit() {
        return unit;
    }

    public String getGuestName() {
        return guestName;
    }

    public Date getArrivalDate() {
        return arrivalDate;
    }

    public Date getDepartureDate() {
        return departureDate;
    }
}
