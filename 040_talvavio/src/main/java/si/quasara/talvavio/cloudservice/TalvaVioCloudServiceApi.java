/*
 * Declares the remote JSON service as a JAX-RS client/server contract of six POST operations: a
 * client-status check, a document-list fetch, a single-document fetch, two document updates
 * (status and item count), and a document submission. Each call takes one request object
 * serialized to JSON and returns a response object read from JSON. StatusResponse is the shared
 * reply for the status check and both updates.
 */
package si.quasara.talvavio.cloudservice;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import si.quasara.talvavio.cloudservice.dto.DocumentListResponse;
import si.quasara.talvavio.cloudservice.dto.DocumentResponse;
import si.quasara.talvavio.cloudservice.dto.GetClientStatusRequest;
import si.quasara.talvavio.cloudservice.dto.GetDocumentListRequest;
import si.quasara.talvavio.cloudservice.dto.GetDocumentRequest;
import si.quasara.talvavio.cloudservice.dto.StatusResponse;
import si.quasara.talvavio.cloudservice.dto.SubmitDocumentItemsCountRequest;
import si.quasara.talvavio.cloudservice.dto.SubmitDocumentRequest;
import si.quasara.talvavio.cloudservice.dto.SubmitDocumentStatusRequest;

@Path("/")
@Consumes("application/json")
@Produces("application/json")
public interface TalvaVioCloudServiceApi {

    @POST
    public StatusResponse getClientStatus(final GetClientStatusRequest request);

    @POST
    public DocumentListResponse getDocumentList(final GetDocumentListRequest request);

    @POST
    public DocumentResponse getDocument(final GetDocumentRequest request);

    @POST
    public StatusResponse setDocumentStatus(final SubmitDocumentStatusRequest request);

    @POST
    public StatusResponse setDocumentItemsCount(final SubmitDocumentItemsCountRequest request);

    @POST
    public DocumentResponse sendDocument(final SubmitDocumentRequest request);
}
