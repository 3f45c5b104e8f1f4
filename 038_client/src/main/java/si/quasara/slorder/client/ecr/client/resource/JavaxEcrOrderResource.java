package si.quasara.slorder.client.ecr.client.resource;

import javax.validation.constraints.NotBlank;
import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("/rest/ecr/v1/order")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public interface JavaxEcrOrderResource {


  // Sends PUT /rest/ecr/v1/order/{id}/posId?posId=…, and both values are declared non-blank.
  @PUT
  @Path("/{id}/posId")
  void setPosId(@PathParam("id") @NotBlank String id, @QueryParam("posId") @NotBlank String posId);
}
