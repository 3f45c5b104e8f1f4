/*
 * Declares the ECR v1 REST endpoints as a JAX-RS interface. AbstractResourceClient turns it into a
 * proxy whose calls become HTTP requests under /rest/ecr/v1, relative to the environment's base
 * URL, with JSON in both directions. Most methods look up one transaction status by a different
 * key. The others list transactions, fetch a store's daily paid sum or most recent transaction,
 * validate a terminal assignment, or query a terminal's web socket status.
 */
package si.quasara.payment.platform.ecr.client.resource;

import java.util.Date;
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
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import si.quasara.payment.platform.ecr.dto.v1.DailyPaidSum;
import si.quasara.payment.platform.ecr.dto.v1.TerminalAssignmentData;
import si.quasara.payment.platform.ecr.dto.v1.TransactionData;
import si.quasara.payment.platform.ecr.dto.v1.ValidationResult;
import si.quasara.payment.platform.ecr.dto.v1.WebSocketStatus;

@Path("/rest/ecr/v1")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface JavaxEcrResource {
    @GET
    @Path("/transaction/status/documentNumber/{year}/{documentNumber}")
    TransactionData getStatusByDocumentNumber(@PathParam("year") @NotNull int year, @PathParam("documentNumber") @NotBlank String documentNumber);

    /**
     * Example: getStatusByPspReference("abc") sends GET to transaction/status/pspReference/abc
     * under the resource path and maps the JSON reply to one TransactionData.
     */
    @GET
    @Path("/transaction/status/pspReference/{pspReference}")
    TransactionData getStatusByPspReference(@PathParam("pspReference") @NotBlank String pspReference);

    @GET
    @Path("/transaction/status/merchantReference/{merchantReference}")
    TransactionData getStatusByMerchantReference(@PathParam("merchantReference") @NotBlank String merchantReference);

    @GET
    @Path("/transaction/status/tenderReference/{tenderReference}")
    TransactionData getStatusByTenderReference(@PathParam("tenderReference") @NotBlank String tenderReference);

    /**
     * Uses the same path parameters as getStatusByDocumentNumber but without the status segment,
     * and returns every matching transaction as a list instead of a single status.
     */
    @GET
    @Path("/transaction/documentNumber/{year}/{documentNumber}")
    List<TransactionData> getTransactionsByDocumentNumber(@PathParam("year") @NotNull int year, @PathParam("documentNumber") @NotBlank String documentNumber);

    /**
     * Takes the same parameters as the document-number lookup, under the relatedDocumentNumber
     * path.
     */
    @GET
    @Path("/transaction/status/relatedDocumentNumber/{year}/{documentNumber}")
    TransactionData getStatusByRelatedDocumentNumber(@PathParam("year") @NotNull int year, @PathParam("documentNumber") @NotBlank String documentNumber);

    @GET
    @Path("/transaction/status/relatedPspReference/{pspReference}")
    TransactionData getStatusByRelatedPspReference(@PathParam("pspReference") @NotBlank String pspReference);

    /**
     * The merchantReference argument fills the storeId path segment, and the date is sent as the
     * date query parameter.
     */
    @GET
    @Path("/dailyPaidSum/{storeId}")
    DailyPaidSum getDailyPaidSum(@PathParam("storeId") @NotBlank String merchantReference, @QueryParam("date") @NotNull Date date);

    /**
     * A POST that sends the assignment data as the JSON body, with the terminal id in the path.
     */
    @POST
    @Path("/terminal/{terminalId}/validate")
    ValidationResult validateTerminal(@PathParam("terminalId") @NotBlank String terminalId, @Valid TerminalAssignmentData terminalAssignmentData);

    /**
     * The webSocketId argument fills the terminalId path segment.
     */
    @GET
    @Path("/terminal/{terminalId}/websocket/status")
    WebSocketStatus getTerminalsWithLiveWebSocket(@PathParam("terminalId") @NotBlank String webSocketId);

    /**
     * The path carries both the terminal id and the store id, unlike getMostRecent, which takes
     * only the store id.
     */
    @GET
    @Path("/terminal/{terminalId}/transaction/mostrecent/{storeId}")
    TransactionData getTerminalsMostRecentTransaction(@PathParam("terminalId") @NotBlank String terminalId, @PathParam("storeId") @NotBlank String storeId);

    @GET
    @Path("/transaction/mostrecent/{storeId}")
    TransactionData getMostRecent(@PathParam("storeId") @NotBlank String storeId);
}
