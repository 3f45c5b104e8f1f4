/*
 * Declares the JAX-RS contract of the proxy web service. Each method is a GET or POST on a path
 * under the root, with JSON bodies and answers, except getUnblockCode, which answers plain text.
 * Path parameters such as {uuid} and {vatId} fill the matching arguments, and a POST binds its
 * body to the one unannotated argument. The shop calls list products and place orders, and those
 * two declare UnexpectedApiException. The workstation calls post reported data, read back known,
 * unknown or latest records, and mark a workstation known, unknown, deleted or not tracked. The
 * unblock calls store a request and fetch its code.
 */
package si.quasara.advantik.proxy;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import si.quasara.advantik.proxy.data.DisplayingWorkstationData;
import si.quasara.advantik.proxy.data.ExtendedWorkstationData;
import si.quasara.advantik.proxy.data.PlaceOrderRequest;
import si.quasara.advantik.proxy.data.PlaceOrderResponse;
import si.quasara.advantik.proxy.data.Product;
import si.quasara.advantik.proxy.data.UnblockRequest;
import si.quasara.advantik.proxy.data.WorkstationData;

/**
 * The maker's proxy web service (JSON over HTTPS): the online shop of consumables, the register of
 * the customers' workstations and the unblock requests.
 */
@Path("/")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface AdvantikProxyWebService {

    /**
     * The customer's VAT id travels in the URL path, and errors the caller does not expect surface
     * as UnexpectedApiException.
     */
    @GET
    @Path("products/{vatId}")
    List<Product> getAvailableProducts(@PathParam("vatId") String vatId) throws UnexpectedApiException;

    @POST
    @Path("placeOrder")
    PlaceOrderResponse placeOrder(PlaceOrderRequest request) throws UnexpectedApiException;

    /**
     * Reports many workstations in one JSON array body, whereas workstations/{uuid} takes one
     * workstation's extended data.
     */
    @POST
    @Path("workstations")
    void reportWorkstationsData(List<WorkstationData> workstationsData);

    @POST
    @Path("workstations/{uuid}")
    void reportWorkstationData(@PathParam("uuid") String uuid, ExtendedWorkstationData workstationData);

    /**
     * includeDeleted is a query parameter. When it is absent, JAX-RS binds the primitive boolean
     * as false.
     */
    @GET
    @Path("workstations/known")
    List<WorkstationData> getKnownWorkstations(@QueryParam("includeDeleted") boolean includeDeleted);

    @GET
    @Path("workstations/unknown")
    List<WorkstationData> getUnknownWorkstations();

    @GET
    @Path("workstations/latest")
    List<DisplayingWorkstationData> getLatestWorkstationsData();

    @GET
    @Path("workstations/{uuid}/latest")
    DisplayingWorkstationData getLatestWorkstationData(@PathParam("uuid") String uuid);

    /**
     * Both the uuid and the customer workstation id come from the path, so this POST has no body.
     */
    @POST
    @Path("workstations/{uuid}/known/{mgStrankeWorkstationId}")
    void setWorkstationKnown(@PathParam("uuid") String uuid, @PathParam("mgStrankeWorkstationId") Long mgStrankeWorkstationId);

    /**
     * Keyed by the customer workstation id alone, not by uuid.
     */
    @POST
    @Path("workstations/unknown/{mgStrankeWorkstationId}")
    void setWorkstationUnknown(@PathParam("mgStrankeWorkstationId") Long mgStrankeWorkstationId);

    @POST
    @Path("workstations/{uuid}/deleted")
    void setWorkstationDeleted(@PathParam("uuid") String uuid);

    @POST
    @Path("workstations/{uuid}/doNotTrack")
    void doNotTrackWorkstation(@PathParam("uuid") String uuid);

    @POST
    @Path("unblock")
    void saveRequest(UnblockRequest unblockRequest);

    /**
     * Overrides the interface-wide JSON producer, so the code comes back as plain text.
     */
    @GET
    @Path("unblock/{requestCode}/{vatId}")
    @Produces(MediaType.TEXT_PLAIN)
    String getUnblockCode(@PathParam("requestCode") String requestCode, @PathParam("vatId") String vatId);
}
