/*
 * Describes the ECR REST endpoints as a JAX-RS interface that RESTEasy turns into a client proxy.
 * Every call is a GET under /rest/ecr/v1 that exchanges JSON and takes one non-blank string path
 * parameter.
 */
package si.quasara.advantik.cloud.client.ecr.client.resource;

import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import si.quasara.advantik.cloud.client.ecr.dto.v1.QuasaraClient;
import si.quasara.advantik.cloud.client.ecr.dto.v1.OrgUnitDerivedVenue;
import si.quasara.advantik.cloud.client.ecr.dto.v1.WoltVenue;

@Path("/rest/ecr/v1")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public interface JavaxEcrResource {

    // The plural venues paths take a tax number and return a list, since one tax number can have
    // several venues. The singular venue path takes a venue id and returns a single venue.
    @Path("/wolt/venues/{taxNumber}")
    @GET
    List<WoltVenue> findWoltVenuesByTaxNumber(@NotBlank @PathParam("taxNumber") String taxNumber);

    @Path("/wolt/venue/{venueId}")
    @GET
    WoltVenue getWoltVenue(@NotBlank @PathParam("venueId") String venueId);

    // Slorder and inventory revision share the OrgUnitDerivedVenue result type and differ only in
    // path.
    @Path("/slorder/venues/{taxNumber}")
    @GET
    List<OrgUnitDerivedVenue> findSlorderVenuesByTaxNumber(@NotBlank @PathParam("taxNumber") String taxNumber);

    @Path("/inventoryRevision/venues/{taxNumber}")
    @GET
    List<OrgUnitDerivedVenue> findInventoryRevisionVenuesByTaxNumber(@NotBlank @PathParam("taxNumber") String taxNumber);

    @Path("/client/{taxNumber}")
    @GET
    QuasaraClient getQuasaraClientByTaxNumber(@NotBlank @PathParam("taxNumber") String taxNumber);

}
