/*
 * Declares the payment service's REST calls as a JAX-RS interface with no code of its own; every
 * path lies under /API/v1, and bodies travel as JSON except for the multipart document upload. The
 * calls chain through ids: uploadDocument returns the documentId that a sale transaction carries,
 * and the transactionId from a sale answer becomes the path parameter of the status, void, refund
 * and fursdata calls.
 */
package si.quasara.mbills.service;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataOutput;

import si.quasara.mbills.data.DocumentUploadResponse;
import si.quasara.mbills.data.FursConfirmationData;
import si.quasara.mbills.data.RefundRequest;
import si.quasara.mbills.data.SalePosQuickResponse;
import si.quasara.mbills.data.SalePosQuickTransaction;
import si.quasara.mbills.data.SaleResponse;
import si.quasara.mbills.data.SaleTransaction;
import si.quasara.mbills.data.StatusResponse;
import si.quasara.mbills.data.VoidRequest;

@Path("/API/v1")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface MbillsApi {

	@POST
	@Path("/transaction/sale")
	SaleResponse makeSale(SaleTransaction transaction);

	@POST
	@Path("/transaction/salepos")
	SalePosQuickResponse makeSalePosQuick(SalePosQuickTransaction transaction);

	/**
	 * The returned code maps to a TransactionStatus, whose isFinal tells whether it can still
	 * change.
	 */
	@GET
	@Path("/transaction/{transactionId}/status")
	StatusResponse getStatus(@PathParam("transactionId") String transactionId);

	@PUT
	@Path("/transaction/{transactionId}/void")
	StatusResponse voidTransaction(@PathParam("transactionId") String transactionId, VoidRequest request);

	@PUT
	@Path("/transaction/{transactionId}/refund")
	StatusResponse refund(@PathParam("transactionId") String transactionId, RefundRequest request);

	@PUT
	@Path("/transaction/{transactionId}/fursdata")
	StatusResponse addFursData(@PathParam("transactionId") String transactionId, FursConfirmationData data);

	/**
	 * Overrides the interface-wide JSON input with multipart form data, while the answer is still
	 * read as JSON.
	 */
	@POST
	@Path("/document/upload")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	DocumentUploadResponse uploadDocument(MultipartFormDataOutput document);
}
