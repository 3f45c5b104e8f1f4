package si.quasara.slorder.client.ecr.client.resource;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import si.quasara.slorder.ecr.v1.InitializationResponse;
import si.quasara.slorder.ecr.v1.PosInitPacket;
import si.quasara.slorder.ecr.v1.SlorderCategory;

@Path("/rest/ecr/v1/sync")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public interface JavaxSyncResource {

  // The path segment is named clientServiceVenueId while the Java parameter is venueId. The
  // annotation name is what appears on the wire.
  @POST
  @Path("/initialize/{clientServiceVenueId}")
  @Valid
  InitializationResponse initialize(@PathParam("clientServiceVenueId") @NotBlank String venueId,
      @Valid @NotNull PosInitPacket posInitPacket);

  // Lists categories for one venue. Here the path segment and the parameter share the name
  // venueId.
  @GET
  @Path("/{venueId}/category")
  @Valid
  List<SlorderCategory> listCategories(@PathParam("venueId") @NotBlank String venueId);

}
