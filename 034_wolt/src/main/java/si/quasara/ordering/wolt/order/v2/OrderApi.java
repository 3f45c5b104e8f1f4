/*
 * JAX-RS interface for the v2 order endpoint; a client proxy sends GET to v2/orders/{orderId} and
 * binds the body to the v2 Order.
 */
package si.quasara.ordering.wolt.order.v2;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import si.quasara.ordering.wolt.order.v2.dto.Order;

@Path("/v2/orders")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface OrderApi {

    @GET
    @Path("/{orderId}")
    Order getOrder(@PathParam(value = "orderId") String orderId);

}
