/*
 * Declares the REST endpoints under /api that RESTEasy turns into client proxies, with JSON bodies
 * in both directions. Paths are resolved against the base URL taken from HostnameProvider when the
 * proxy is created.
 */
package si.quasara.edavki.bon.service;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import si.quasara.edavki.bon.service.dto.AuthToken;
import si.quasara.edavki.bon.service.dto.Credentials;
import si.quasara.edavki.bon.service.dto.DepositDocumentRequest;
import si.quasara.edavki.bon.service.dto.DepositDocumentResponse;
import si.quasara.edavki.bon.service.dto.DepositVoidDocumentRequest;
import si.quasara.edavki.bon.service.dto.HeartbeatResponse;
import si.quasara.edavki.bon.service.dto.ValidateDocumentRequest;
import si.quasara.edavki.bon.service.dto.ValidateDocumentResponse;
import si.quasara.edavki.bon.service.dto.VoucherBalanceRequest;
import si.quasara.edavki.bon.service.dto.VoucherBalanceResponse;
import si.quasara.edavki.bon.service.dto.VoucherBalanceResponse21;

@Path("/api")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface ServiceApi {

    @GET
    @Path("/Heartbeat")
    HeartbeatResponse heartbeat();

    /**
     * Called by TokenProvider through the unsecured client; the returned AuthToken is cached and
     * sent as the bearer token on secured calls.
     */
    @POST
    @Path("/Auth")
    AuthToken authenticate(Credentials credentials);

    @POST
    @Path("/Voucher/Balance")
    VoucherBalanceResponse voucherBalance(VoucherBalanceRequest credentials);

    @POST
    @Path("/Voucher/Balance21")
    VoucherBalanceResponse21 voucherBalance21(VoucherBalanceRequest credentials);

    @POST
    @Path("/Document/Validate")
    ValidateDocumentResponse validateDocument(ValidateDocumentRequest validateDocumentRequest);

    @POST
    @Path("/Document/Deposit")
    DepositDocumentResponse depositDocument(DepositDocumentRequest validateDocumentRequest);

    /**
     * Posts to the same path as depositDocument; only the request body type differs, and the
     * response is read into the same DepositDocumentResponse type.
     */
    @POST
    @Path("/Document/Deposit")
    DepositDocumentResponse depositVoidDocument(DepositVoidDocumentRequest validateDocumentRequest);

    /**
     * The argument fills the path segment, which the proxy URL-encodes, and the result is read as
     * a DepositDocumentResponse.
     */
    @GET
    @Path("/Document/Download/{edpDocumentNumber}")
    DepositDocumentResponse downloadDocument(@PathParam("edpDocumentNumber") String forDocumentNumber);

}
