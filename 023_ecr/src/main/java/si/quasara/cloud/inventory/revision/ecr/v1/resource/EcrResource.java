/*
 * Declares the JSON REST contract under /rest/ecr/v1 for creating, reading, unconcluding and
 * deleting revisions addressed by a client id and revision id in the path, and for issuing a
 * terminal pairing token. Every operation carries ValidHmacRequired and ValidVenueRequired and
 * lists the hmac-value and organization-unit-id headers as required in OpenAPI. Bean Validation
 * rejects blank path ids and null or invalid bodies before an implementing class runs. The
 * interface fixes only routes, media types and constraints; the behaviour comes from whatever
 * class implements it.
 */
package si.quasara.cloud.inventory.revision.ecr.v1.resource;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.eclipse.microprofile.openapi.annotations.enums.ParameterIn;
import org.eclipse.microprofile.openapi.annotations.parameters.Parameter;
import org.eclipse.microprofile.openapi.annotations.parameters.Parameters;

import si.quasara.cloud.inventory.revision.ecr.ValidHmacRequired;
import si.quasara.cloud.inventory.revision.ecr.ValidVenueRequired;
import si.quasara.cloud.inventory.revision.ecr.v1.CreateRevision;
import si.quasara.cloud.inventory.revision.ecr.v1.PairingToken;
import si.quasara.cloud.inventory.revision.ecr.v1.PairingTokenCreate;
import si.quasara.cloud.inventory.revision.ecr.v1.Revision;

/**
 * These class-level annotations set JSON for every request and response body, and each method path
 * is appended to this prefix. For example, getRevision answers GET
 * /rest/ecr/v1/{quasaraClientId}/revision/{id}.
 */
@Path("/rest/ecr/v1")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface EcrResource {

    @POST
    @Path("/{quasaraClientId}/revision")
    @ValidHmacRequired
    @ValidVenueRequired
    @Parameters(value = {
        @Parameter(in = ParameterIn.HEADER, required = true, name = "hmac-value"),
        @Parameter(in = ParameterIn.HEADER, required = true, name = "organization-unit-id")
    })
    @Valid
    Revision createNewRevision(@PathParam("quasaraClientId") @NotBlank String quasaraClientId,
                               @Valid @NotNull CreateRevision createRevision);

    /**
     * Shares its path template with deleteRevision, so JAX-RS tells the two apart only by HTTP
     * method.
     */
    @GET
    @Path("/{quasaraClientId}/revision/{id}")
    @ValidHmacRequired
    @ValidVenueRequired
    @Parameters(value = {
        @Parameter(in = ParameterIn.HEADER, required = true, name = "hmac-value"),
        @Parameter(in = ParameterIn.HEADER, required = true, name = "organization-unit-id")
    })
    @Valid
    Revision getRevision(@PathParam("quasaraClientId") @NotBlank String quasaraClientId,
                         @PathParam("id") @NotBlank String id);

    /**
     * This PATCH takes no request body, and the void return means a successful call sends no
     * entity, which JAX-RS answers with 204 No Content.
     */
    @PATCH
    @Path("/{quasaraClientId}/revision/{id}/unconclude")
    @ValidHmacRequired
    @ValidVenueRequired
    @Parameters(value = {
        @Parameter(in = ParameterIn.HEADER, required = true, name = "hmac-value"),
        @Parameter(in = ParameterIn.HEADER, required = true, name = "organization-unit-id")
    })
    void unConclude(@PathParam("quasaraClientId") @NotBlank String quasaraClientId,
                    @PathParam("id") @NotBlank String id);

    /**
     * This path has no client id segment. It cannot clash with "/{quasaraClientId}/revision"
     * because the second segment differs.
     */
    @POST
    @Path("/terminal/pair")
    @ValidHmacRequired
    @ValidVenueRequired
    @Parameters(value = {
        @Parameter(in = ParameterIn.HEADER, required = true, name = "hmac-value"),
        @Parameter(in = ParameterIn.HEADER, required = true, name = "organization-unit-id")
    })
    @Valid
    PairingToken createPairingToken(@Valid @NotNull PairingTokenCreate pairingToken);

    /**
     * Applies the same header and id checks as getRevision and returns no body.
     */
    @DELETE
    @Path("/{quasaraClientId}/revision/{id}")
    @ValidHmacRequired
    @ValidVenueRequired
    @Parameters(value = {
        @Parameter(in = ParameterIn.HEADER, required = true, name = "hmac-value"),
        @Parameter(in = ParameterIn.HEADER, required = true, name = "organization-unit-id")
    })
    void deleteRevision(@PathParam("quasaraClientId") @NotBlank String quasaraClientId,
                        @PathParam("id") @NotBlank String id);

}
