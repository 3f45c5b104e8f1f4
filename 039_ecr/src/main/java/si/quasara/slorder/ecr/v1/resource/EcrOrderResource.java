/*
 * Declares one JAX-RS endpoint that assigns a POS id to an existing order, with JSON as the
 * declared media type.
 */
package si.quasara.slorder.ecr.v1.resource;

import jakarta.validation.constraints.NotBlank;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

/**
 * API for operations related to orders.
 */
@Path("/rest/ecr/v1/order")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface EcrOrderResource {

    /**
     * Both ids must be non-blank. The POS id travels as a query parameter, and the void return
     * gives an empty response.
     */
    @PUT
    @Path("/{id}/posId")
    void setPosId(@PathParam("id") @NotBlank String orderId, @QueryParam("posId") @NotBlank String posId);
}
