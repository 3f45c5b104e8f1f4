/*
 * Declares the JAX-RS sync contract under /rest/ecr/v1/sync with two calls. A POST sends the
 * PosInitPacket of a venue and gets an InitializationResponse back, and a GET returns the
 * SlorderCategory list for a venue.
 */
package si.quasara.slorder.ecr.v1.resource;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

import si.quasara.slorder.ecr.v1.InitializationResponse;
import si.quasara.slorder.ecr.v1.PosInitPacket;
import si.quasara.slorder.ecr.v1.SlorderCategory;

@Path("/rest/ecr/v1/sync")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface SyncResource {

    /**
     * Initialize the venue with the Slorder service by sending the POS init packet.
     */
    @Path("/initialize/{clientServiceVenueId}")
    @POST
    @Valid
    InitializationResponse initialize(@PathParam("clientServiceVenueId") @NotBlank String clientServiceVenueId,
            @NotNull @Valid PosInitPacket posInitPacket);

    /**
     * List all Slorder categories in a certain venue.
     */
    @Path("/{venueId}/category")
    @GET
    @Valid
    List<SlorderCategory> listCategories(@PathParam("venueId") @NotBlank String venueId);

}
