/*
 * The lifecycle states of a reservation, each with a display color and a localized name looked up
 * through I18n under keys built from the status.
 */
package si.quasara.blagajna.inventory.data;

import java.awt.Color;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum ReservationStatus implements Localized {
    RECEIVED, CONFIRMED, CANCELLED, HONORED, NO_SHOW;

    public Color getColor() {
        // Each branch passes a configurable key and a hex value to I18n.getColor; a constant added
        // without its own branch reaches the exception.
        if (this == CONFIRMED)
            return I18n.getColor("Reservation.ReservationsPanel.ConfirmedReservationColor", "#A7FFE9");
        if (this == RECEIVED)
            return I18n.getColor("Reservation.ReservationsPanel.ReceivedReservationColor", "#C8DDF2");
        if (this == HONORED)
            return I18n.getColor("Reservation.ReservationsPanel.HonoredReservationColor", "#FDDEA9");
        if (this == CANCELLED)
            return I18n.getColor("Reservation.ReservationsPanel.CancelledReservationColor", "#EEEEEE");
        if (this == NO_SHOW)
            return I18n.getColor("Reservation.ReservationsPanel.NoShowReservationColor", "#FF8787");
        throw new IllegalStateException("The color for this reservation status is undefined. Select a color for the state!");
    }

    /**
     * The key uses the constant name, for example ReservationStatus.NO_SHOW.
     */
    @Override
    public String toLocalizedString() {
        return I18n.i18n("ReservationStatus." + name());
    }
}
