/*
 * Declares the internal MG v1 endpoints under /rest/mg/internal/v1, which the base client turns
 * into a proxy: a fund transfer request and a balance-account lookup by tax number.
 */
package si.quasara.payment.platform.ecr.client.resource;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import si.quasara.payment.platform.ecr.dto.v1.BalanceAccount;
import si.quasara.payment.platform.ecr.dto.v1.FundTransfer;
import si.quasara.payment.platform.ecr.dto.v1.FundTransferRequest;

@Path("/rest/mg/internal/v1")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface JavaxMgInternalResource {

    /**
     * POSTs the request as JSON and maps the reply to a FundTransfer.
     */
    @POST
    @Path("/fund/transfer/toQuasara")
    FundTransfer transferFunds(@Valid FundTransferRequest request);

    /**
     * The taxNumber fills the path segment, and the reply is read as a JSON array of balance
     * accounts.
     */
    @GET
    @Path("/merchant/{taxNumber}/balanceAccount")
    List<BalanceAccount> listBalanceAccounts(@NotBlank @PathParam("taxNumber") String taxNumber);

}
