/*
 * JAX-RS resource interface for reading one order as JSON; a client proxy built on it sends GET to
 * orders/{orderId} under its base URI and binds the body to the v1 Order.
 */
package si.quasara.ordering.wolt.order.v1;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import si.quasara.ordering.wolt.order.v1.dto.Order;

@Path("/orders")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface OrderApi {

    @GET
    @Path("/{orderId}")
    Order getOrder(@PathParam(value = "orderId") String orderId);

}
