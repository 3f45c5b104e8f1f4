/*
 * Declares a JAX-RS interface for JSON endpoints under /rest/ecr/v1. Through it a workstation
 * registers itself and reads its incident, message and management events, and it can acknowledge a
 * management event. Registration takes the workstation UUID in the path. Every other call
 * identifies the workstation by a required workstation-uuid header, which the OpenAPI @Parameter
 * also documents. Blank identifiers are rejected by Bean Validation.
 */
package si.quasara.cloud.service.infra.ecr.v1.resource;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;
import static org.eclipse.microprofile.openapi.annotations.enums.ParameterIn.HEADER;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;

import java.util.List;

import org.eclipse.microprofile.openapi.annotations.parameters.Parameter;

import si.quasara.cloud.service.infra.ecr.v1.IncidentEvent;
import si.quasara.cloud.service.infra.ecr.v1.ManagementEvent;
import si.quasara.cloud.service.infra.ecr.v1.MessageEvent;
import si.quasara.cloud.service.infra.ecr.v1.WorkstationData;

@Path( "/rest/ecr/v1" )
@Consumes( APPLICATION_JSON )
@Produces( APPLICATION_JSON )
public interface EcrResource {

	@PUT
	@Path( "/register/{workstationUuid}" )
	void register( @NotBlank @PathParam( "workstationUuid" ) final String workstationUuid, @Valid final WorkstationData workstationData );

	/**
	 * Lists incident events for the workstation named in the header; the call below fetches a
	 * single one by its id.
	 */
	@GET
	@Path( "/infraevent/incident" )
	@Parameter( in = HEADER, required = true, name = "workstation-uuid" )
	List<IncidentEvent> getIncidentEvents( @NotBlank @HeaderParam( "workstation-uuid" ) final String workstationUuid );

	/**
	 * Both the path id and the header UUID must be non-blank for the lookup to proceed.
	 */
	@GET
	@Path( "/infraevent/incident/{id}" )
	@Parameter( in = HEADER, required = true, name = "workstation-uuid" )
	IncidentEvent getIncidentEvent( @NotBlank @PathParam( "id" ) final String id, @NotBlank @HeaderParam( "workstation-uuid" ) final String workstationUuid );

	@GET
	@Path( "/infraevent/message" )
	@Parameter( in = HEADER, required = true, name = "workstation-uuid" )
	List<MessageEvent> getMessageEvents( @NotBlank @HeaderParam( "workstation-uuid" ) final String workstationUuid );

	@GET
	@Path( "/infraevent/message/{id}" )
	@Parameter( in = HEADER, required = true, name = "workstation-uuid" )
	MessageEvent getMessageEvent( @NotBlank @PathParam( "id" ) final String id, @NotBlank @HeaderParam( "workstation-uuid" ) final String workstationUuid );

	/**
	 * Acknowledges a management event by id using a PUT with no body, so the same acknowledgement
	 * can be sent again to the same URI.
	 */
	@PUT
	@Path( "/infraevent/management/ack/{id}" )
	@Parameter( in = HEADER, required = true, name = "workstation-uuid" )
	void ackManagementEvent( @NotBlank @PathParam( "id" ) final String id, @NotBlank @HeaderParam( "workstation-uuid" ) final String workstationUuid );

	@GET
	@Path( "/infraevent/management" )
	@Parameter( in = HEADER, required = true, name = "workstation-uuid" )
	List<ManagementEvent> getManagementEvents( @NotBlank @HeaderParam( "workstation-uuid" ) final String workstationUuid );

	/**
	 * Returns one ManagementEvent, serialized field by field as configured on that class.
	 */
	@GET
	@Path( "/infraevent/management/{id}" )
	@Parameter( in = HEADER, required = true, name = "workstation-uuid" )
	ManagementEvent getManagementEvent( @NotBlank @PathParam( "id" ) final String id, @NotBlank @HeaderParam( "workstation-uuid" ) final String workstationUuid );
}
