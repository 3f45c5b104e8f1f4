/*
 * Plain holder pairing the reservations and folios of one current-reservations response; it keeps
 * the given list references as they are, with no copy or null check.
 */
package si.quasara.rentlio.service.v1.dto;

import java.util.List;

public class ReservationsAndFoliosList {

    private final List<ReservationListItem> reservations;
    private final List<FolioListItem> folios;

    public ReservationsAndFoliosList(List<ReservationListItem> reservations, List<FolioListItem> folios) {
        this.reservations = reservations;
        this.folios = folios;
    }

    public List<ReservationListItem> getReservations() {
        return reservations;
    }

    public List<FolioListItem> getFolios() {
        return folios;
    }
}
