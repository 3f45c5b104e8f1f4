/*
 * Declares a JAX-RS client contract for one XML endpoint. Both calls POST a Request to the same
 * path, so only the method element in the body tells them apart. The Java method called decides
 * which response class the returned XML is read into.
 */
package si.quasara.eracuni.service;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import si.quasara.eracuni.dto.PartnerResponse;
import si.quasara.eracuni.dto.ProductResponse;
import si.quasara.eracuni.dto.Request;

@Path("/WebServicesSI/API")
@Consumes( MediaType.APPLICATION_XML )
@Produces( MediaType.APPLICATION_XML )
public interface ERacuniApi {

    @POST
    PartnerResponse getPartners( Request request );

    @POST
    ProductResponse getProducts( Request request );

}
