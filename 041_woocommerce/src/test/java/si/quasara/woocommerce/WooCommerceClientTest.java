/*
 * Runs a local HTTP server that records each request as one string of method, URI, Authorization
 * header and body, and answers with whatever JSON the test has put in response. Each test sets
 * that response, calls the client once, then checks both the recorded request and the parsed
 * result.
 */
package si.quasara.woocommerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import si.quasara.woocommerce.dto.Order;
import si.quasara.woocommerce.dto.OrderStatus;
import si.quasara.woocommerce.dto.Product;
import si.quasara.woocommerce.dto.TaxClass;

public class WooCommerceClientTest {

    private HttpServer server;
    private String request;
    private String response;
    private WooCommerceClient client;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Fields are separated by single spaces, so the assertions can match a prefix with
            // startsWith and body fragments with contains.
            request = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Authorization") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Each test has to set response before calling the client, because the handler reads
            // it here.
            byte[] body = response.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Created after the server starts, since the base URL needs the port the system picked.
        client = new WooCommerceClient("http://127.0.0.1:" + server.getAddress().getPort(), "ck", "cs");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void listsOpenOrders() {
        response = "[{\"id\":9,\"status\":\"on-hold\",\"total\":\"10.00\",\"line_items\":[{\"product_id\":3,\"quantity\":2}]}]";
        Order[] orders = client.getOpenOrders();
        // Basic authentication is "Basic " followed by Base64 of key and secret joined by a colon,
        // here "ck:cs".
        String auth = "Basic " + Base64.getEncoder().encodeToString("ck:cs".getBytes(StandardCharsets.UTF_8));
        // The two statuses are joined by a comma, which appears URL-encoded as %2C; orders are
        // requested by id in ascending order.
        assertTrue(request, request.startsWith("GET /wp-json/wc/v3/orders?orderby=id&order=asc&status=processing%2Con-hold " + auth));
        assertEquals(OrderStatus.ON_HOLD, orders[0].getStatus());
        // The JSON key line_items is expected to end up in getOrderItems, with the quantity 2
        // kept.
        assertEquals(2, orders[0].getOrderItems()[0].getQuantity());
    }

    @Test
    public void createsProductWithPriceAndTaxClass() {
        response = "{\"id\":77,\"name\":\"Tea\"}";
        Product product = new Product();
        product.setName("Tea");
        // setPriceAmount uses toPlainString, so "2.50" keeps its trailing zero and has no
        // exponent.
        product.setPriceAmount(new BigDecimal("2.50"));
        product.setTaxClass(TaxClass.REDUCED_RATE);
        assertEquals(Integer.valueOf(77), client.createProduct(product).getId());
        assertTrue(request, request.startsWith("POST /wp-json/wc/v3/products "));
        // No stock quantity was set and Product leaves null fields out, so stock_quantity must not
        // appear in the body.
        assertTrue(request, request.contains("\"regular_price\":\"2.50\"") && request.contains("\"tax_class\":\"reduced-rate\"")
                && !request.contains("stock_quantity"));
    }
}
