/*
 * Adds to the list entry fields filled by Jackson; only services has a default, so property,
 * payment, cancellation and document stay null when the JSON lacks them.
 */
package si.quasara.bentral.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A whole reservation: its units and services, payments, cancellation and documents.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Reservation extends ReservationListItem {

    @JsonProperty("property")
    private Property property;

    /**
     * The empty default lets callers loop over services without a null check when the field is
     * absent.
     */
    @JsonProperty("services")
    private ReservationService[] services = new ReservationService[0];

    @JsonProperty("payment")
    private Payment payment;

    @JsonProperty("cancellation")
    private Cancellation cancellation;

    @JsonProperty("document")
    private Document document;

    public Property getProperty() {
        return property;
    }

    public ReservationService[] getServices() {
        return services;
    }

    public Payment getPayment() {
        return payment;
    }

    public Cancellation getCancellation() {
        return cancellation;
    }

    public Document getDocument() {
        return document;
    }
}
