package si.quasara.bentral;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.ContextResolver;

import org.jboss.resteasy.client.jaxrs.internal.ResteasyClientBuilderImpl;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import si.quasara.bentral.dto.GuestbookETurizemRegistration;
import si.quasara.bentral.dto.GuestbookETurizemRegistrationResponse;
import si.quasara.bentral.dto.GuestbookItem;
import si.quasara.bentral.dto.Reservation;
import si.quasara.bentral.dto.ReservationListItem;
import si.quasara.bentral.dto.ReservationService;
import si.quasara.bentral.dto.ReservationUnit;
import si.quasara.bentral.dto.Unit;

/**
 * Client of the Bentral reservation system's REST API (JSON under /v1 on the given host), sending
 * the API key as a bearer token on every request. A host that cannot be reached throws
 * javax.ws.rs.ProcessingException, an error status a WebApplicationException.
 */
public class BentralClient {

    /**
     * Canceled and no-show reservations are looked up by arrival date this many days back; the
     * hardcoded support user looks back a year.
     */
    private static final int PAST_RESERVATION_DAYS = 7;
    private static final int PAST_RESERVATION_DAYS_ALL = 365;

    private final WebTarget api;

    public BentralClient(String hostname, String apiKey) {
        // Dates are days of the local calendar, and unknown enum values read as their default.
        ObjectMapper mapper = new ObjectMapper()
                .configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE, true)
                .setTimeZone(TimeZone.getDefault());
        this.api = new ResteasyClientBuilderImpl()
                .register(new ContextResolver<ObjectMapper>() {
                    @Override
                    public ObjectMapper getContext(Class<?> type) {
                        return mapper;
                    }
                })
                .register((ClientRequestFilter) request ->
                        request.getHeaders().putSingle("Authorization", "Bearer " + apiKey))
                .build()
                .target(hostname).path("v1");
    }

    /**
     * The reservations staying today.
     */
    public ReservationListItem[] getCurrentReservations() {
        return api.path("reservations/current").request(MediaType.APPLICATION_JSON).get(ReservationListItem[].class);
    }

    /**
     * The reservations arriving from today on.
     */
    public ReservationListItem[] getUpcomingReservations() {
        return api.path("reservations/upcoming").request(MediaType.APPLICATION_JSON).get(ReservationListItem[].class);
    }

    /**
     * Returns null for an unknown reservation.
     */
    public Reservation getReservation(String reservationId) {
        try {
            return api.path("reservations").path(reservationId).request(MediaType.APPLICATION_JSON).get(Reservation.class);
        } catch (NotFoundException e) {
            return null;
        }
    }

    /**
     * One entry for each unit of each current reservation.
     */
    public ReservationUnit[] getCurrentReservationUnits() {
        List<ReservationUnit> reservationUnits = new ArrayList<>();
        for (ReservationListItem reservation : getCurrentReservations()) {
            if (reservation.getUnits() != null) {
                for (Unit unit : reservation.getUnits()) {
                    reservationUnits.add(new ReservationUnit(reservation.getId(), unit.getUnitName(),
                            reservation.getGuest() == null ? null : reservation.getGuest().getName(),
                            reservation.getArrivalDate(), reservation.getDepartureDate()));
                }
            }
        }
        return reservationUnits.toArray(new ReservationUnit[0]);
    }

    public ReservationListItem[] getNoShowReservations(boolean allPastReservations) {
        return getPastReservations("noshow", allPastReservations);
    }

    /**
     * Only canceled reservations that still charge cancellation costs.
     */
    public List<ReservationListItem> getCanceledReservationsWithCosts(boolean allPastReservations) {
        List<ReservationListItem> reservations = new ArrayList<>();
        for (ReservationListItem reservationListItem : getPastReservations("canceled", allPastReservations)) {
            Reservation reservation = getReservation(reservationListItem.getId());
            if (reservation != null && reservation.getCancellation() != null && reservation.getCancellation().getCosts().signum() > 0) {
                reservations.add(reservationListItem);
            }
        }
        return reservations;
    }

    private ReservationListItem[] getPastReservations(String status, boolean allPastReservations) {
        LocalDate today = LocalDate.now();
        return api.path("reservations")
                .queryParam("status", status)
                .queryParam("from", today.minusDays(allPastReservations ? PAST_RESERVATION_DAYS_ALL : PAST_RESERVATION_DAYS))
                .queryParam("to", today)
                .request(MediaType.APPLICATION_JSON).get(ReservationListItem[].class);
    }

    /**
     * Charges the services to the reservation.
     */
    public void addReservationServices(String reservationId, List<ReservationService> services) {
        api.path("reservations").path(reservationId).path("services").request(MediaType.APPLICATION_JSON)
                .post(Entity.json(services), String.class);
    }

    /**
     * The guests of a reservation in the property's guestbook: its main guest, or the others.
     */
    public GuestbookItem[] getGuestbookItems(String propertyId, String reservationId, boolean mainGuest) {
        return api.path("properties").path(propertyId).path("guestbook")
                .queryParam("reservation", reservationId)
                .queryParam("mainGuest", mainGuest)
                .request(MediaType.APPLICATION_JSON).get(GuestbookItem[].class);
    }

    public GuestbookETurizemRegistrationResponse sendGuestbookETurizemRegistration(String propertyId, String guestbookItemId,
            GuestbookETurizemRegistration registration) {
        return api.path("properties").path(propertyId).path("guestbook").path(guestbookItemId).path("eturizem")
                .request(MediaType.APPLICATION_JSON)
                .post(Entity.json(registration), GuestbookETurizemRegistrationResponse.class);
    }
}
