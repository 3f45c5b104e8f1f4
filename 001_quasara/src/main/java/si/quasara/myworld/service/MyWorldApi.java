/*
 * Declares the two JSON POST calls of the MyWorld turnover service for a JAX-RS client proxy. Both
 * return Response, whose resultCode 0 means accepted.
 */
package si.quasara.myworld.service;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import si.quasara.myworld.data.CancelTurnoverRequest;
import si.quasara.myworld.data.Response;
import si.quasara.myworld.data.TurnoverRequest;

/**
 * Turnover of MyWorld loyalty cards.
 */
@Path("/turnover")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface MyWorldApi {

	/**
	 * Posts to /turnover itself.
	 */
	@POST
	Response createTurnover(TurnoverRequest request);

	@POST
	@Path("/cancel")
	Response cancelTurnover(CancelTurnoverRequest request);
}
