/*
 * Declares the ECR REST endpoints under one versioned base path, exchanging JSON. They cover
 * registering a workstation, reading incident, message and management events, and acknowledging a
 * management event. Except for register, which takes the UUID in its path, every call identifies
 * the workstation through a request header.
 */
package si.quasara.cloud.service.infra.ecr.client.resource;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import si.quasara.cloud.service.infra.ecr.v1.IncidentEvent;
import si.quasara.cloud.service.infra.ecr.v1.ManagementEvent;
import si.quasara.cloud.service.infra.ecr.v1.MessageEvent;
import si.quasara.cloud.service.infra.ecr.v1.WorkstationData;

@Path("/rest/ecr/v1")
@Consumes({"application/json"})
@Produces({"application/json"})
public interface JavaxEcrResource {

    @PUT
    @Path("/register/{workstationUuid}")
    void register(@NotBlank @PathParam("workstationUuid") String workstationUuid, @Valid WorkstationData data);


    @GET
    @Path("/infraevent/incident")
    List<IncidentEvent> getIncidentEvents(@HeaderParam("workstation-uuid") @NotBlank String workstationUuid);


    @GET
    @Path("/infraevent/incident/{id}")
    IncidentEvent getIncidentEvent(@PathParam("id") @NotBlank String id, @HeaderParam("workstation-uuid") @NotBlank String workstationUuid);


    @GET
    @Path("/infraevent/message")
    List<MessageEvent> getMessageEvents(@HeaderParam("workstation-uuid") @NotBlank String workstationUuid);


    @GET
    @Path("/infraevent/message/{id}")
    MessageEvent getMessageEvent(@PathParam("id") @NotBlank String id, @HeaderParam("workstation-uuid") @NotBlank String workstationUuid);


    // Acknowledgement is a PUT with no body, and only management events have an ack endpoint here.
    @PUT
    @Path("/infraevent/management/ack/{id}")
    void ackManagementEvent(@PathParam("id") @NotBlank String id, @HeaderParam("workstation-uuid") @NotBlank String workstationUuid);


    // List and single-item endpoints pair up per event type, the latter adding the event id as a
    // path segment.
    @GET
    @Path("/infraevent/management")
    List<ManagementEvent> getManagementEvents(@HeaderParam("workstation-uuid") @NotBlank String workstationUuid);


    @GET
    @Path("/infraevent/management/{id}")
    ManagementEvent getManagementEvent(@PathParam("id") @NotBlank String id, @HeaderParam("workstation-uuid") @NotBlank String workstationUuid);
}
