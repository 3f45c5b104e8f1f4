/*
 * Holds one reservation read from JSON by Jackson through its annotated fields; properties it does
 * not declare are skipped, and it has getters only.
 */
package si.quasara.bentral.dto;

import java.util.Date;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A reservation as the reservation lists give it. Units may be missing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReservationListItem {

    @JsonProperty("id")
    private String id;

    @JsonProperty("status")
    private String status;

    /**
     * Read from a year-month-day string; departureDate uses the same pattern.
     */
    @JsonProperty("arrivalDate")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    private Date arrivalDate;

    @JsonProperty("departureDate")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    private Date departureDate;

    @JsonProperty("guest")
    private Guest guest;

    /**
     * Null when the JSON has no units, so callers check before iterating, as the Bentral
     * reservation picker does.
     */
    @JsonProperty("units")
    private Unit[] units;

    public String getId() {
        return id;
    }

    /**
     * "canceled" and "noshow" mark reservations that were not stayed.
     */
    public String getStatus() {
        return status;
    }

    public Date getArrivalDate() {
        return arrivalDate;
    }

    public Date getDepartureDate() {
        return departureDate;
    }

    public Guest getGuest() {
        return guest;
    }

    /**
     * Returns the array itself, so a caller's changes show in this item.
     */
    public Unit[] getUnits() {
        return units;
    }
}
