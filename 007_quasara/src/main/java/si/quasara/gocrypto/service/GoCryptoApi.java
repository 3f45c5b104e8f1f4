/*
 * JAX-RS interface of the payment service's REST API: four POST endpoints under /api, each taking
 * one request object as a JSON body and returning one JSON response object. Authentication yields
 * a token and its expiry, and the payment endpoints start a payment, read its status and cancel
 * it.
 */
package si.quasara.gocrypto.service;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import si.quasara.gocrypto.dto.AuthenticationRequest;
import si.quasara.gocrypto.dto.AuthenticationResponse;
import si.quasara.gocrypto.dto.CancelRequest;
import si.quasara.gocrypto.dto.CancelResponse;
import si.quasara.gocrypto.dto.PaymentRequest;
import si.quasara.gocrypto.dto.PaymentResponse;
import si.quasara.gocrypto.dto.PaymentStatusRequest;
import si.quasara.gocrypto.dto.PaymentStatusResponse;

@Path("/api")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface GoCryptoApi {

	@POST
	@Path("/auth")
	AuthenticationResponse authentication(AuthenticationRequest request);

	@POST
	@Path("/payment/start")
	PaymentResponse startPayment(PaymentRequest request);

	@POST
	@Path("/payment/status")
	PaymentStatusResponse getPaymentStatus(PaymentStatusRequest request);

	@POST
	@Path("/payment/cancel")
	CancelResponse cancelPayment(CancelRequest request);
}
