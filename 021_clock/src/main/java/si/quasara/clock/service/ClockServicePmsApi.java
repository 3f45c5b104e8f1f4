/*
 * Declares a JAX-RS proxy for the PMS API that searches bookings in a hotel and fetches a
 * booking's default folio, with JSON bodies.
 */
package si.quasara.clock.service;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import si.quasara.clock.service.dto.Booking;
import si.quasara.clock.service.dto.Folio;

@Path("/pms_api/{subscriptionId}/{accountId}")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface ClockServicePmsApi {

	@GET
	@Path("/bookings/find_in_hotel")
	public List<Booking> findBooking(@PathParam("subscriptionId") Long subscriptionId,
			@PathParam("accountId") Long accountId,
			@QueryParam("room_name") String roomName,
			@QueryParam("main_guest_free_text_search") String guestName);

	/**
	 * The bookingId path segment is filled alongside the two class-level ids.
	 */
	@GET
	@Path("/bookings/{bookingId}/folios/default")
	public Folio getFolio(@PathParam("subscriptionId") Long subscriptionId,
			@PathParam("accountId") Long accountId,
			@PathParam("bookingId") Long bookingId);

}
