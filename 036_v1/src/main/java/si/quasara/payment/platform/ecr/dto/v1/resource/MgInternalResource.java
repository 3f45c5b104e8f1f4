/*
 * Internal JAX-RS JSON contract under /rest/mg/internal/v1. It has a POST that turns a validated
 * FundTransferRequest into a FundTransfer, and a GET that lists a merchant's BalanceAccount
 * records by tax number.
 */
package si.quasara.payment.platform.ecr.dto.v1.resource;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

import si.quasara.payment.platform.ecr.dto.v1.BalanceAccount;
import si.quasara.payment.platform.ecr.dto.v1.FundTransfer;
import si.quasara.payment.platform.ecr.dto.v1.FundTransferRequest;

@Path("/rest/mg/internal/v1")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface MgInternalResource
{
    @POST
    @Path("/fund/transfer/toQuasara")
    FundTransfer transferFunds(@Valid final FundTransferRequest fundTransferRequest);


    /**
     * A blank taxNumber fails validation, and the result is a list of that merchant's balance
     * accounts.
     */
    @GET
    @Path("/merchant/{taxNumber}/balanceAccount")
    List<BalanceAccount> listBalanceAccounts(@NotBlank @PathParam("taxNumber") String taxNumber);
}
