/*
 * Declares a JAX-RS proxy for the base API that exchanges JSON. It reads charge templates and
 * posts a list of charges to a folio in one bulk request.
 */
package si.quasara.clock.service;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import si.quasara.clock.service.dto.ChargeList;
import si.quasara.clock.service.dto.ChargeTemplate;

/**
 * Every method must bind subscriptionId and accountId, since both appear in this class-level path.
 */
@Path("/base_api/{subscriptionId}/{accountId}")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface ClockServiceBaseApi {

	@GET
	@Path("/charge_templates")
	public List<ChargeTemplate> getChargeTemplates(
			@PathParam("subscriptionId") Long subscriptionId,
			@PathParam("accountId") Long accountId);

	@POST
	@Path("/folios/{folioId}/charges/bulk")
	public void createCharges(
			@PathParam("subscriptionId") Long subscriptionId,
			@PathParam("accountId") Long accountId,
			@PathParam("folioId") Long folioId,
			ChargeList chargeList);

}
