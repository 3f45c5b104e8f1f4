/*
 * Reads two lists from one response, reservations and folios, exposed through two getters; nothing
 * in this class links a folio to its reservation.
 */
package si.quasara.rentlio.service.v1.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Today's reservations together with their folios.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class ListCurrentReservationsResponse {

    /**
     * Null, not empty, when the reservations key is missing.
     */
    @JsonProperty("reservations")
    private List<ReservationListItem> reservations;

    /**
     * Null when the folios key is missing.
     */
    @JsonProperty("folios")
    private List<FolioListItem> folios;


    /**
     * Returns the stored list itself, so changes a caller makes show in this response.
     */
    public List<ReservationListItem> getReservations() {
        return reservations;
    }

    public List<FolioListItem> getFolios() {
        return folios;
    }
}
