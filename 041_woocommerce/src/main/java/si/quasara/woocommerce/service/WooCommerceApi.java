/*
 * Declares the WooCommerce v3 product and order endpoints as JAX-RS methods; WooCommerceClient
 * turns it into a proxy, so each call becomes one HTTP request with JSON bodies.
 */
package si.quasara.woocommerce.service;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import si.quasara.woocommerce.dto.Order;
import si.quasara.woocommerce.dto.Product;

@Path("/wp-json/wc/v3")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface WooCommerceApi {

	@GET
	@Path("/products")
	Product[] getProducts();

    @GET
    @Path("/products/{id}")
    Product getProduct(@PathParam("id") int productId);

    @POST
    @Path("/products")
    Product createProduct(Product product);

    /**
     * The id fills the path while the product becomes the JSON body.
     */
    @PUT
    @Path("/products/{id}")
    Product updateProduct(@PathParam("id") int productId, Product product);

    /**
     * Each argument becomes a query parameter, e.g. getOrders("id", "asc", "all") requests
     * /orders?orderby=id&order=asc&status=all.
     */
    @GET
    @Path("/orders")
    Order[] getOrders(@QueryParam("orderby") String orderBy, @QueryParam("order") String order, @QueryParam("status") String status);

    @PUT
    @Path("/orders/{id}")
    Order updateOrder(@PathParam("id") int orderId, Order order);
}
