/*
 * Declares the ECR REST endpoints as a JAX-RS interface that RESTEasy turns into a client proxy.
 * Every path sits under the same v1 base and exchanges JSON. Revisions are addressed by client id
 * and revision id, while terminal pairing has no client id in its path.
 */
package si.quasara.cloud.inventory.revision.ecr.client.resource;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PATCH;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.jetbrains.annotations.NotNull;

import si.quasara.cloud.inventory.revision.ecr.v1.CreateRevision;
import si.quasara.cloud.inventory.revision.ecr.v1.PairingToken;
import si.quasara.cloud.inventory.revision.ecr.v1.PairingTokenCreate;
import si.quasara.cloud.inventory.revision.ecr.v1.Revision;

@Path("/rest/ecr/v1")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface JavaxEcrResource {
    @POST
    @Path("/{quasaraClientId}/revision")
    Revision createNewRevision(@PathParam("quasaraClientId") @NotBlank String quasaraClientId, @Valid CreateRevision createRevision);

    @GET
    @Path("/{quasaraClientId}/revision/{id}")
    Revision getRevision(@PathParam("quasaraClientId") @NotBlank String quasaraClientId, @PathParam("id") @NotBlank String id);

    /**
     * Uses PATCH without a body, so only the path identifies which revision to unconclude.
     */
    @PATCH
    @Path("/{quasaraClientId}/revision/{id}/unconclude")
    void unConclude(@PathParam("quasaraClientId") @NotBlank String quasaraClientId, @PathParam("id") @NotBlank String id);

    @POST
    @Path("/terminal/pair")
    @Valid
    PairingToken createPairingToken(@Valid @NotNull PairingTokenCreate pairingTokenCreate);

    @DELETE
    @Path("/{quasaraClientId}/revision/{id}")
    void deleteRevision(@PathParam("quasaraClientId") @NotBlank String quasaraClientId, @PathParam("id") @NotBlank String id);
}
