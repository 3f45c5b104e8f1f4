/*
 * JAX-RS contract under /rest/ecr/v1 that exchanges JSON. It offers transaction status lookups by
 * several keys, a list lookup by document number, a daily paid sum per store, terminal validation,
 * a terminal websocket status and most-recent-transaction queries. The merchant-id header
 * (required) and the client-time-zone-id header are declared only through OpenAPI annotations and
 * are never bound to method arguments. An implementation therefore has to read them from the
 * request itself. Every operation lists merchant-id, but only the lookup, sum and store-wide
 * most-recent operations list client-time-zone-id, documented as CET when absent. Path-parameter
 * constraints take effect only when the runtime runs Bean Validation.
 */
package si.quasara.payment.platform.ecr.dto.v1.resource;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.Date;
import java.util.List;

import org.eclipse.microprofile.openapi.annotations.Operation;
import org.eclipse.microprofile.openapi.annotations.enums.ParameterIn;
import org.eclipse.microprofile.openapi.annotations.parameters.Parameter;
import org.eclipse.microprofile.openapi.annotations.parameters.Parameters;

import si.quasara.payment.platform.ecr.dto.v1.DailyPaidSum;
import si.quasara.payment.platform.ecr.dto.v1.TerminalAssignmentData;
import si.quasara.payment.platform.ecr.dto.v1.TransactionData;
import si.quasara.payment.platform.ecr.dto.v1.ValidationResult;
import si.quasara.payment.platform.ecr.dto.v1.WebSocketStatus;

@Path("/rest/ecr/v1")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface EcrResource
{
    /**
     * year binds to a primitive int, so it always has a value. A path segment that is not an
     * integer is rejected during conversion, before the method runs. The document number is looked
     * up within that year.
     */
    @GET
    @Path("/transaction/status/documentNumber/{year}/{documentNumber}")
    @Parameters({@Parameter(in = ParameterIn.HEADER, required = true, name = "merchant-id"),
                 @Parameter(in = ParameterIn.HEADER, name = "client-time-zone-id", description = "CET if not set.")})
    TransactionData getStatusByDocumentNumber(@PathParam("year") @NotNull final int year,
                                              @PathParam("documentNumber") @NotBlank final String documentNumber);


    /**
     * Returns a single TransactionData found by the pspReference path segment.
     */
    @GET
    @Path("/transaction/status/pspReference/{pspReference}")
    @Parameters({@Parameter(in = ParameterIn.HEADER, required = true, name = "merchant-id"),
                 @Parameter(in = ParameterIn.HEADER, name = "client-time-zone-id", description = "CET if not set.")})
    TransactionData getStatusByPspReference(@PathParam("pspReference") @NotBlank final String pspReference);


    /**
     * Returns a single TransactionData matched on the merchantReference path segment.
     */
    @GET
    @Path("/transaction/status/merchantReference/{merchantReference}")
    @Parameters({@Parameter(in = ParameterIn.HEADER, required = true, name = "merchant-id"),
                 @Parameter(in = ParameterIn.HEADER, name = "client-time-zone-id", description = "CET if not set.")})
    TransactionData getStatusByMerchantReference(@PathParam("merchantReference") @NotBlank final String merchantReference);


    /**
     * Returns a single TransactionData matched on the tenderReference path segment.
     */
    @GET
    @Path("/transaction/status/tenderReference/{tenderReference}")
    @Parameters({@Parameter(in = ParameterIn.HEADER, required = true, name = "merchant-id"),
                 @Parameter(in = ParameterIn.HEADER, name = "client-time-zone-id", description = "CET if not set.")})
    TransactionData getStatusByTenderReference(@PathParam("tenderReference") @NotBlank String tenderReference);


    /**
     * Takes the same year and documentNumber pair as the status lookup but returns a list, so it
     * can hold several transactions that share one document number. The path has no status
     * segment.
     */
    @GET
    @Path("/transaction/documentNumber/{year}/{documentNumber}")
    @Parameters({@Parameter(in = ParameterIn.HEADER, required = true, name = "merchant-id"),
                 @Parameter(in = ParameterIn.HEADER, name = "client-time-zone-id", description = "CET if not set.")})
    List<TransactionData> getTransactionsByDocumentNumber(@PathParam("year") @NotNull final int year,
                                                          @PathParam("documentNumber") @NotBlank final String documentNumber);


    /**
     * Takes the same year and documentNumber inputs as getStatusByDocumentNumber, but under the
     * relatedDocumentNumber path. It still returns one TransactionData.
     */
    @GET
    @Path("/transaction/status/relatedDocumentNumber/{year}/{documentNumber}")
    @Parameters({@Parameter(in = ParameterIn.HEADER, required = true, name = "merchant-id"),
                 @Parameter(in = ParameterIn.HEADER, name = "client-time-zone-id", description = "CET if not set.")})
    TransactionData getStatusByRelatedDocumentNumber(@PathParam("year") @NotNull int year,
                                                     @PathParam("documentNumber") @NotBlank String documentNumber);


    /**
     * The path variable keeps the name pspReference even though the route segment is
     * relatedPspReference.
     */
    @GET
    @Path("/transaction/status/relatedPspReference/{pspReference}")
    @Parameters({@Parameter(in = ParameterIn.HEADER, required = true, name = "merchant-id"),
                 @Parameter(in = ParameterIn.HEADER, name = "client-time-zone-id", description = "CET if not set.")})
    TransactionData getStatusByRelatedPspReference(@PathParam("pspReference") @NotBlank String pspReference);


    @GET
    @Path("/dailyPaidSum/{storeId}")
    @Parameters({@Parameter(in = ParameterIn.HEADER, required = true, name = "merchant-id"),
                 @Parameter(in = ParameterIn.HEADER, name = "client-time-zone-id", description = "CET if not set.")})
    DailyPaidSum getDailyPaidSum(@PathParam("storeId") @NotBlank final String storeId,
                                 @QueryParam("date") @NotNull final Date date);


    @POST
    @Path("/terminal/{terminalId}/validate")
    @Parameter(in = ParameterIn.HEADER, required = true, name = "merchant-id")
    ValidationResult validateTerminal(@PathParam("terminalId") @NotBlank final String terminalId,
                                      @Valid final TerminalAssignmentData terminalAssignment);


    /**
     * Reports the websocket status for the single terminal named in the path. Only merchant-id is
     * documented.
     */
    @GET
    @Path("/terminal/{terminalId}/websocket/status")
    @Parameter(in = ParameterIn.HEADER, required = true, name = "merchant-id")
    WebSocketStatus getTerminalsWithLiveWebSocket(@PathParam("terminalId") @NotBlank final String terminalId);


    /**
     * Both terminalId and storeId are path segments, in that order, and both must be non-blank.
     */
    @GET
    @Path("/terminal/{terminalId}/transaction/mostrecent/{storeId}")
    @Parameter(in = ParameterIn.HEADER, required = true, name = "merchant-id")
    TransactionData getTerminalsMostRecentTransaction(@PathParam("terminalId") @NotBlank final String terminalId,
                                                      @PathParam("storeId") @NotBlank final String storeId);


    /**
     * Unlike getTerminalsMostRecentTransaction, this lookup has no terminal filter. Its documented
     * two-hour age limit is enforced by the implementation, not by this interface.
     */
    @GET
    @Path("/transaction/mostrecent/{storeId}")
    @Parameters({@Parameter(in = ParameterIn.HEADER, required = true, name = "merchant-id"),
                 @Parameter(in = ParameterIn.HEADER, name = "client-time-zone-id", description = "CET if not set.")})
    @Operation(description = "Returns the most recent transaction for the given storeId that is not older than 2 hours.")
    TransactionData getMostRecent(@PathParam("storeId") @NotBlank final String storeId);
}
