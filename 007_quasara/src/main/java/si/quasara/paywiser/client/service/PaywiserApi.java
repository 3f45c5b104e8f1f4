/*
 * JAX-RS interface for the gateway's two JSON POST endpoints, with paths relative to the client's
 * base address. One starts a terminal payment, and the other checks its status using the gateway
 * reference the first one returned.
 */
package si.quasara.paywiser.client.service;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import si.quasara.paywiser.client.dto.CheckPosPaymentStatusRequest;
import si.quasara.paywiser.client.dto.CheckPosPaymentStatusResponse;
import si.quasara.paywiser.client.dto.InitPosPaymentRequest;
import si.quasara.paywiser.client.dto.InitPosPaymentResponse;

@Path("/")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface PaywiserApi {

	@POST
	@Path("InitPOSPayment")
	InitPosPaymentResponse initPosPayment(InitPosPaymentRequest request);

	@POST
	@Path("CheckPOSPaymentStatus")
	CheckPosPaymentStatusResponse checkPOSPaymentStatus(CheckPosPaymentStatusRequest request);
}
