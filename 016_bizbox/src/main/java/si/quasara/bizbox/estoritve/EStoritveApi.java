/*
 * Describes the eStoritve REST endpoints as a JAX-RS interface that RESTEasy turns into a client
 * proxy, exchanging JSON by default. Authenticated endpoints take the session id from login as the
 * guid query parameter. Simple text results come back wrapped in the dto Response type, not the
 * JAX-RS one.
 */
package si.quasara.bizbox.estoritve;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import si.quasara.bizbox.estoritve.dto.Companies;
import si.quasara.bizbox.estoritve.dto.DocumentSummaryList;
import si.quasara.bizbox.estoritve.dto.ELocation;
import si.quasara.bizbox.estoritve.dto.Envelope;
import si.quasara.bizbox.estoritve.dto.Filters;
import si.quasara.bizbox.estoritve.dto.Response;

@Path("/eStoritveRest/EStoritveRest")
@Consumes("application/json")
@Produces("application/json")
public interface EStoritveApi {

    @GET
    @Path("/echo")
    Response getEcho(@QueryParam("s") String echo);

    @GET
    @Path("/version")
    Response getVersion();

    /**
     * The credentials travel as query parameters of a POST, and the returned Response carries the
     * session id.
     */
    @POST
    @Path("/login")
    Response login(@QueryParam("userName") String userName, @QueryParam("password") String password);

    @GET
    @Path("/roles/my")
    Companies getMyCompanies(@QueryParam("guid") String sessionId);

    /**
     * isArchived goes as a query flag next to the session, and the envelope is the JSON request
     * body.
     */
    @POST
    @Path("/documents/json")
    Response sendDocument(@QueryParam("guid") String sessionId, @QueryParam("isArchived") boolean isArchived, Envelope envelope);

    @POST
    @Path("/documents/list")
    DocumentSummaryList getDocumentSummaries(@QueryParam("guid") String sessionId, @QueryParam("taxNumber") String taxNumber, Filters filters);

    /**
     * The document id fills the path segment. With a void return, an error status reaches the
     * caller only as a thrown WebApplicationException.
     */
    @POST
    @Path("/documents/{docId}/commit")
    void acceptDocument(@PathParam("docId") Long documentId, @QueryParam("guid") String sessionId, @QueryParam("isArchived") boolean isArchived);

    /**
     *
     * @param taxIdFrom tax number of the sender
     * @param dotName document type code
     * @param vatNumber tax number of the recipient
     * @return a positive value if a document of this type can be sent to this recipient
     */
    @POST
    @Path("/companies/isEdiEnabled/{taxIdFrom}/detail")
    @Consumes("text/plain")
    @Produces("text/plain")
    int isEdiEnabled(@PathParam("taxIdFrom") String taxIdFrom, @QueryParam("guid") String sessionId, @QueryParam("dotName") String dotName, String vatNumber);

    @GET
    @Path("/elocations")
    ELocation getELocation(@QueryParam("guid") String sessionId, @QueryParam("eLocationId") String eLocationId);

    /**
     * Finds companies among e-locations whose data matches the filter text.
     */
    @GET
    @Path("/elocations/companies")
    Companies searcCompanies(@QueryParam("guid") String sessionId, @QueryParam("filter") String filter);
}
