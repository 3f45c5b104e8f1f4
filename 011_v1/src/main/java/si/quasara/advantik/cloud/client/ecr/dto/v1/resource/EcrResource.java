/*
 * Declares JSON GET lookups under /rest/ecr/v1 that find venues or a client by tax number, or one
 * venue by venue id. Each path parameter must be non-blank, and every returned object is marked
 * for validation.
 */
package si.quasara.advantik.cloud.client.ecr.dto.v1.resource;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

import si.quasara.advantik.cloud.client.ecr.dto.v1.QuasaraClient;
import si.quasara.advantik.cloud.client.ecr.dto.v1.OrgUnitDerivedVenue;
import si.quasara.advantik.cloud.client.ecr.dto.v1.WoltVenue;

@Path("/rest/ecr/v1")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface EcrResource {

    @GET
    @Path("/wolt/venues/{taxNumber}")
    List<@Valid WoltVenue> findWoltVenuesByTaxNumber(@PathParam("taxNumber") @NotBlank String taxNumber);

    @GET
    @Path("/wolt/venue/{venueId}")
    @Valid WoltVenue getWoltVenue(@PathParam("venueId") @NotBlank String venueId);

    @GET
    @Path("/slorder/venues/{taxNumber}")
    List<@Valid OrgUnitDerivedVenue> findSlorderVenuesByTaxNumber(@PathParam("taxNumber") @NotBlank String taxNumber);

    /**
     * Returns the same venue type as the slorder lookup but through a separate path.
     */
    @GET
    @Path("/inventoryRevision/venues/{taxNumber}")
    List<@Valid OrgUnitDerivedVenue> findInventoryRevisionVenuesByTaxNumber(
            @PathParam("taxNumber") @NotBlank String taxNumber);

    @GET
    @Path("/client/{taxNumber}")
    @Valid QuasaraClient getQuasaraClientByTaxNumber(@PathParam("taxNumber") @NotBlank String taxNumber);
}
