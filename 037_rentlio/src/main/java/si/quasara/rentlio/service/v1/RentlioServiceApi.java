/*
 * Declares the HTTP endpoints under /v1 that RESTEasy turns into a proxy. Each method maps to one
 * path, with int arguments substituted into the path parameters, and JSON is sent and received.
 * The list endpoints return wrapper responses whose data lists the client unwraps. The user
 * endpoint returns the user directly.
 */
package si.quasara.rentlio.service.v1;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import si.quasara.rentlio.service.v1.dto.InvoiceItem;
import si.quasara.rentlio.service.v1.dto.ListCurrentReservationsResponse;
import si.quasara.rentlio.service.v1.dto.ListPropertiesResponse;
import si.quasara.rentlio.service.v1.dto.ListUnitTypesResponse;
import si.quasara.rentlio.service.v1.dto.ListUnitsResponse;
import si.quasara.rentlio.service.v1.dto.User;

@Path("/v1")
@Consumes("application/json")
@Produces("application/json")
public interface RentlioServiceApi {

    @GET
    @Path("/users/me")
    User getMe();

    @GET
    @Path("/properties")
    ListPropertiesResponse getProperties();

    @GET
    @Path("/properties/{propertyId}/unit-types")
    ListUnitTypesResponse getUnitTypes(@PathParam(value = "propertyId") int propertyId);

    @GET
    @Path("/properties/{propertyId}/units")
    ListUnitsResponse getUnits(@PathParam(value = "propertyId") int propertyId);

    @GET
    @Path("/properties/{propertyId}/reservations/today")
    ListCurrentReservationsResponse getTodayReservations(@PathParam(value = "propertyId") int propertyId);


    @POST
    @Path("/reservations/{reservationId}/invoices/items/bulk")
    void sendInvoiceItems(@PathParam(value = "reservationId") int reservationId, List<InvoiceItem> items);

}
